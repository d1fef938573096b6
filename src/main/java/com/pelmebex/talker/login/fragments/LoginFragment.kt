/*
 * Base class for login screens. Each subclass gives a title resource and type, reaches the hosting
 * activity as a LoginFlow, and asks that flow to refresh its UI on every resume.
 */
package com.pelmebex.talker.login.fragments

import androidx.annotation.CallSuper
import androidx.annotation.MainThread
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.pelmebex.talker.login.LoginFlow
import com.pelmebex.talker.login.LoginFragmentType

abstract class LoginFragment : Fragment() {

    @get:StringRes abstract val title: Int
    abstract val type: LoginFragmentType

    @get:MainThread
    protected val loginFlow: LoginFlow? get() = activity as? LoginFlow

    @CallSuper
    override fun onResume() {
        super.onResume()
        loginFlow?.updateUI()
    }
}
