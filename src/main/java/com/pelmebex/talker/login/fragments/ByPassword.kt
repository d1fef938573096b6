/*
 * A sign-in screen that takes a login and a password and hands them to the shared login flow. The
 * view binding exists only between onCreateView and onDestroyView, so each deferred callback
 * checks it before touching views. The text watchers hide the field errors and recompute whether
 * proceed is enabled. Proceed locks the inputs and starts loginAuth.login, which reports back
 * through onDone or onError. onDone and onError then move to SIP selection, the second-factor
 * step, or back to an editable form with an error.
 */
package com.pelmebex.talker.login.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.PopupMenu
import com.pelmebex.talker.App
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.FragmentLogin2ByPasswordBinding
import com.pelmebex.talker.login.LoginFragmentType
import ellevio.config.BuildType
import ellevio.config.DevPreferences
import ellevio.errors.AuthApiException
import ellevio.messenger.Statistics
import ellevio.sentry.actions.SentryLogin
import ellevio.singletons.Metrica
import ellevio.utils.openUrlWithBrowser
import ellevio.utils.setOnClickOnceListener
import ellevio.serverApi
import uy.kohesive.injekt.api.get
import uy.kohesive.injekt.injekt

class ByPassword : LoginFragment() {
    override val title = R.string.login2_sign_in_by_pass_title
    override val type = LoginFragmentType.LOGIN_BY_PASSWORD
    private var _fragmentView: FragmentLogin2ByPasswordBinding? = null
    /**
     * Throws if read while the binding is null, which is why listeners and posted runnables check
     * _fragmentView first.
     */
    private val fragmentView get() = _fragmentView!!

    private val statistics: Statistics = injekt.get()

    /**
     * Trimmed, and empty rather than null when the field has no text, so callers can use
     * isNotEmpty or isNotBlank directly.
     */
    private val login: String
        get() = fragmentView.loginInput.text?.toString()?.trim() ?: ""
    /**
     * Unlike login, the password is not trimmed here; only pasted text is trimmed by its watcher.
     */
    private val pass: String
        get() = fragmentView.passwordInput.getText()?.toString() ?: ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment system adds the returned root to the
        // container itself.
        _fragmentView = FragmentLogin2ByPasswordBinding.inflate(inflater, container, false)
        return fragmentView.root
    }

    override fun onDestroyView() {
        // Cleared so the binding, and the views it holds, are not kept after the view is gone.
        _fragmentView = null
        super.onDestroyView()
    }

    @SuppressLint("RtlHardcoded")
    private fun showDevPopup(view: View) {
        val popup = PopupMenu(view.context, view, Gravity.BOTTOM)

        popup.menu.add(0, R.string.action_add, 1, R.string.action_add)
        popup.menu.add(0, R.string.action_delete, 2, R.string.action_delete)
        val devCreds = DevPreferences(App.instance)
        // Stored credentials use menu item ids starting at 10
        devCreds.devCreds.forEachIndexed { index, cred ->
            popup.menu.add(0, index + 10, index + 10, cred.toString())
        }

        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.string.action_add -> {
                    val login = login
                    if (login.isNotEmpty()) {
                        val account = DevPreferences.DevCreds(serverApi.NAME, login, pass)
                        val list = devCreds.devCreds.toMutableList()
                        list.add(account)
                        devCreds.devCreds = list
                    }
                }
                R.string.action_delete -> {
                    val login = login
                    if (login.isNotEmpty()) {
                        val account = DevPreferences.DevCreds(serverApi.NAME, login, pass)
                        devCreds.devCreds = devCreds.devCreds.filterNot { item ->
                            if (account.password.isEmpty())
                                item.login == account.login
                            else
                                item.login == account.login && item.password == account.password
                        }
                    }
                }
                else -> if (item.itemId - 10 in devCreds.devCreds.indices) {
                    val creds = devCreds.devCreds[item.itemId - 10]
                    fragmentView.loginInput.setText(creds.login)
                    fragmentView.passwordInput.setText(creds.password)
                }
            }
            true
        }
        popup.show()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // INVISIBLE rather than GONE keeps the error rows' space, so the layout does not jump when
        // an error is shown or hidden.
        fragmentView.loginError.visibility = View.INVISIBLE
        fragmentView.passwordError.visibility = View.INVISIBLE

        if (BuildType.devFeatures.login.storeAccounts) {
            fragmentView.loginLabel.setOnClickOnceListener {
                // The click may arrive after the view was destroyed.
                if (_fragmentView == null) return@setOnClickOnceListener
                loginFlow?.showDevPopup(fragmentView.loginLabel, fragmentView.loginInput, fragmentView.passwordInput)
            }
        }

        // Everything below runs only when a flow with a model exists; otherwise no listeners are
        // attached.
        loginFlow?.model?.let { model ->

            fragmentView.loginInput.setText(model.login)
            // Posted so the cursor move runs after setText has been applied, placing it at the
            // start of logins that begin with "@".
            if (model.login.startsWith("@")) fragmentView.loginInput.post {
                fragmentView.loginInput.setSelection(0)
            }
            fragmentView.loginInput.requestFocus()
            fragmentView.loginInput.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                }

                override fun beforeTextChanged(s: CharSequence, st: Int, c: Int, a: Int) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    if (_fragmentView == null) return
                    fragmentView.loginError.visibility = View.INVISIBLE
                    updateProceedState()

                    // Strip surrounding whitespace from pasted text
                    val trim = s.toString().trim() != s.toString()
                    // Only inserts of more than 4 characters at position 0 count as a paste.
                    // Pasting " user " into an empty field gives start 0 and count 6, so "user" is
                    // set later. That set fires this watcher again with count 4 and nothing left
                    // to trim, so it does not loop.
                    if (trim && start == 0 && count > 4) {
                        fragmentView.loginInput.post {
                            // Posted rather than set inline so the text is not replaced while the
                            // watcher is still being notified; the null-safe access covers a view
                            // destroyed before the runnable runs.
                            _fragmentView?.loginInput?.setText(s.toString().trim())
                        }
                    }
                }

            })
            fragmentView.passwordInput.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                }

                override fun beforeTextChanged(s: CharSequence, st: Int, c: Int, a: Int) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    if (_fragmentView == null) return
                    fragmentView.passwordError.visibility = View.INVISIBLE
                    updateProceedState()

                    val trim = s.toString().trim() != s.toString()
                    // Same paste rule as the login field; a password typed one character at a time
                    // is never trimmed.
                    if (trim && start == 0 && count > 4) {
                        fragmentView.passwordInput.post {
                            _fragmentView?.passwordInput?.setText(s.toString().trim())
                        }
                    }
                }

            })
            fragmentView.proceed.setOnClickOnceListener {
                if (_fragmentView == null) return@setOnClickOnceListener
                val loginFlow = loginFlow
                // With no flow or no connection, the click does nothing and the form stays
                // editable.
                if (loginFlow != null && loginFlow.internetConnectionIsReady()) {
                    val login = login
                    // Writes the trimmed login back, so the field shows exactly what is being
                    // submitted.
                    fragmentView.loginInput.setText(login)
                    // Inputs stay locked until onError calls updateProceedState; on success or a
                    // second-factor request they are not re-enabled here.
                    fragmentView.loginInput.isEnabled = false
                    fragmentView.passwordInput.isEnabled = false
                    fragmentView.proceed.isEnabled = false
                    fragmentView.proceed.isWorking = true

                    loginFlow.resetError()
                    // The trimmed login and the untrimmed password are sent, with this fragment's
                    // callbacks passed as function references.
                    loginFlow.loginAuth.login(
                        login,
                        pass,
                        ::onError,
                        ::onDone
                    )

                    SentryLogin.active()?.loginWithPass(login, pass);
                }
            }
            fragmentView.resetPass.setOnClickOnceListener {
                Metrica.reportEvent(Metrica.Events.LOGIN_SIGN_RESET)
                // Reports the login from the flow model, not the text currently in the field.
                statistics.reportLoginEvent(Statistics.LoginType.BY_RESET, model.login)

                openUrlWithBrowser(requireActivity(),
                    "${serverApi.MANGO_LK}/auth/recover-password")
            }

            // Sets the initial button state from the prefilled login and the password field.
            updateProceedState()
        }
    }

    /**
     * Resets the form to editable. Proceed is enabled only when both fields have non-whitespace
     * text: a login of "  " with any password leaves it disabled.
     */
    private fun updateProceedState() {
        if (_fragmentView == null) return@updateProceedState
        fragmentView.loginInput.isEnabled = true
        fragmentView.passwordInput.isEnabled = true
        fragmentView.proceed.isEnabled = login.isNotBlank() && pass.isNotBlank()
        fragmentView.proceed.isWorking = false
    }

    /**
     * The sipId argument is not used; success always continues to SIP selection.
     */
    private fun onDone(sipId: String?) {
        loginFlow?.showSelectSip()
    }

    private fun onError(err: Throwable) {
        // A required second factor is a next step rather than a failure, so no error is shown and
        // the form stays locked.
        if (err is AuthApiException.SecondFactorException.Required) {
            loginFlow?.showSecondFactor(err.secondFactor)
        } else {
            loginFlow?.showError(err)
            updateProceedState()
        }
    }
}
