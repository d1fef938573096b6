/*
 * Reuses the by-phone login screen for password reset, changing its title and type and hiding the
 * password-login control.
 */
package com.pelmebex.talker.login.fragments

import android.os.Bundle
import android.view.View
import com.pelmebex.talker.R
import com.pelmebex.talker.login.LoginFragmentType

class ResetPassword : ByPhone() {
    override val title = R.string.login_page_create_password_button
    override val type = LoginFragmentType.RESET_PASS

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Hidden after the inherited setup runs, so this screen offers no login-by-password
        // option.
        fragmentView.loginByPass.visibility = View.GONE
    }
}
