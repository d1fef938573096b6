/*
 * Shows the OIDC login step and starts authorization through the shared loginFlow, with the
 * proceed button both starting it and showing its progress. authorizeByOidc receives configureUi
 * as a callback, so the flow can switch the button between busy and idle. When the view opens with
 * no recorded lastError, the button is clicked for the user, so authorization begins at once.
 * Closing the view resets the error and cancels any OIDC authorization still running.
 */
package com.pelmebex.talker.login.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.FragmentLoginByOidcBinding
import com.pelmebex.talker.login.LoginFragmentType
import ellevio.log.BaseLogger
import ellevio.ui.dialogs.SendReportActivity
import ellevio.ui.helpers.adjustSystemInsets
import ellevio.utils.setOnClickOnceListener

class ByOidc : LoginFragment() {

    /**
     * Set only between onCreateView and onDestroyView, so callbacks that arrive later do nothing
     * through views?.
     */
    private var views: FragmentLoginByOidcBinding? = null
    override val title = R.string.login_oidc_title
    override val type = LoginFragmentType.LOGIN_BY_OIDC

    // ## LIFECYCLE CALLBACK METHODS #########################

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = FragmentLoginByOidcBinding.inflate(inflater, container, false).also {
        views = it
    }.root

    /**
     * Resets the error and cancels the OIDC authorization before the binding is dropped.
     */
    override fun onDestroyView() {
        loginFlow?.resetError()
        loginFlow?.loginAuth?.let { auth ->
            auth.cancelOidcAuthorization()
        }
        views = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        views?.apply {
            container.adjustSystemInsets(top = true)
            (activity as? AppCompatActivity)?.apply {
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
            }
            proceed.setOnClickOnceListener {
                // configureUi is passed so the flow can set the button's busy state while it
                // works.
                loginFlow?.authorizeByOidc(this@ByOidc::configureUi)
            }
            proceed.setOnLongClickListener {
                // Opens the report screen on a long press; with no context the event returns
                // false, so it is not consumed.
                context?.let {
                    SendReportActivity.show(it, "", BaseLogger.LogType.OTHER)
                } ?: return@setOnLongClickListener false
                true
            }
            // Starts automatically only when no error is recorded, so after a failure the user
            // must tap again; post defers the click to a later pass of the UI queue.
            if (loginFlow?.lastError == null) {
                proceed.post {
                    proceed.performClick()
                }
            }
        }
    }

    /**
     * Disables the button while busy, so a second authorization can't be started from it.
     */
    private fun configureUi(isWorking: Boolean) {
        views?.apply {
            proceed.isWorking = isWorking
            proceed.isEnabled = !isWorking
        }
    }
}
