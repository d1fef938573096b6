/*
 * Runs a login attempt behind a splash screen and reports the outcome to the caller.
 * startForResult packs the login and password into the intent, and onCreate reads them back and
 * wraps them in credentials. It then gives the injected Authorizer an anonymous delegate before
 * calling register(). On success the delegate primes the shared session state, resumes the session
 * and replaces the task with the main screen. On failure it returns RESULT_CANCELED with a
 * localized error text.
 */
package com.pelmebex.talker.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.pelmebex.talker.R
import com.pelmebex.talker.main.MainActivity

import ellevio.messenger.Session
import ellevio.messenger.SessionState

import ellevio.utils.ActivityWithResult
import ellevio.utils.setWindowStatusBarColor
import ellevio.utils.showToast

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class LoginSplashActivity : AppCompatActivity() {

    /**
     * Injected once per activity instance; both the success and failure callbacks call reset() on
     * it before acting on the outcome.
     */
    private val talkAuthorizer: Authorizer = Injekt.get()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_splash)
        setWindowStatusBarColor(this, ContextCompat.getColor(this, R.color.colorStatusBar))

        // Both extras must be present. A missing intent or either missing key ends the activity
        // with a toast and no explicit result, so the caller gets RESULT_CANCELED without
        // RESULT_ERROR_TEXT.
        if (intent?.hasExtra(PARAM_LOGIN) != true || intent?.hasExtra(PARAM_PASS) != true) {
            showToast("login not found")
            finish()
            return
        }

        // hasExtra only proves the key exists; if it maps to null or to a non-string value,
        // getStringExtra yields null and checkNotNull throws IllegalStateException.
        val login: String = checkNotNull(intent.getStringExtra(PARAM_LOGIN))
        val password: String = checkNotNull(intent.getStringExtra(PARAM_PASS))
        val credentials = AuthorizationCredentials(login, password)
        val delegate = object : AuthorizationDelegate {
            override val authorizationCredentials: AuthorizationCredentials = credentials
            override fun authorizationCompleted(accessToken: String) {
                talkAuthorizer.reset()
                // Resolved at completion time; all four init flags are set before resumeSession()
                // is called.
                val sessionState: SessionState = Injekt.get()
                sessionState.initVcards = true
                sessionState.initHistory = true
                sessionState.initWebchatHistory = true
                sessionState.initCallsHistory = true
                val session: Session = Injekt.get()
                session.resumeSession()

                // CLEAR_TASK together with NEW_TASK clears the current task, so MainActivity
                // becomes its only activity.
                startActivity(MainActivity.intent(this@LoginSplashActivity).apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                })
                setResult(Activity.RESULT_OK)
                finish()
            }

            override fun authorizationFailed(error: Throwable) {
                talkAuthorizer.reset()
                // Stays 0 unless the error is ServiceUnavailable, where it takes the error's code.
                // It is passed as the format argument of the chosen string, so a code of 503
                // appears as 503 wherever that string has a placeholder.
                var num: Int = 0
                val resId = when(error) {
                    is AuthorizationError.NetworkError -> R.string.error_no_internet_connection
                    is AuthorizationError.ServiceUnavailable -> {
                        num = error.code
                        R.string.error_service_unavailable
                    }
                    is AuthorizationError.BadLoginOrPassword -> R.string.error_wrong_login_or_pass
                    is AuthorizationError.ConnectionFailed -> R.string.error_connection_failed
                    else -> R.string.error_service_unavailable
                }

                setResult(Activity.RESULT_CANCELED, Intent().putExtra(RESULT_ERROR_TEXT,getString(resId, num)))
                finish()
            }

            override fun authorizationProgress(state: AuthorizationState) {

            }

        }

        talkAuthorizer.delegate = delegate
        talkAuthorizer.register()
    }

    override fun onBackPressed() {
        // back navigation is blocked while authorizing
    }

    companion object {
        private const val PARAM_LOGIN = "param1"
        private const val PARAM_PASS = "param2"
        const val RESULT_ERROR_TEXT = "result1"

        /**
         * context is cast to Context, so an ActivityWithResult that is not a Context throws
         * ClassCastException. The answer comes back under requestCode, either as RESULT_OK or as
         * RESULT_CANCELED, with text under RESULT_ERROR_TEXT when authorization failed.
         */
        fun startForResult(context: ActivityWithResult, login: String, password: String, requestCode: Int) {
            val intent = Intent(context as Context, LoginSplashActivity::class.java)
            intent.putExtra(PARAM_LOGIN, login)
            intent.putExtra(PARAM_PASS, password)
            context.startActivityForResult2(intent, requestCode)
        }
    }

}
