/*
 * Runs a code-based login or password-reset screen flow on top of a Mango authorizer client. The
 * user enters an account, the authorizer sends a code, the pincode screen checks it, and the new
 * token either opens a new-password screen (type 3) or requests SIP credentials, which open a
 * splash activity for one account or a selection screen for several. Every authorizer reply comes
 * back through one listener, which is registered in onCreate and onResumeFragments and cleared in
 * onPause, so replies that arrive while paused are dropped. The isWorking flag drives the error
 * banner and input locking, and error handling depends on whichever fragment is on top.
 */
package com.pelmebex.talker.login

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ActivityLoginRootBinding
import ellevio.http.QueueEndpoint
import ellevio.mango.Auth.MangoAuthorizer
import ellevio.mango.Auth.MangoAuthorizerEndpoints
import ellevio.mango.MangoApiErrors
import ellevio.messenger.Profile
import ellevio.singletons.Log
import ellevio.singletons.Metrica
import ellevio.utils.ActivityWithResult
import ellevio.utils.TAG
import ellevio.utils.enableBackAction
import ellevio.utils.hideKeyboard
import ellevio.utils.isInternetAvailable
import ellevio.utils.makeStatusBarTranslucent
import ellevio.utils.setWindowStatusBarColor
import ellevio.utils.showToast
import ellevio.utils.statusBarHeight
import ellevio.utils.uiHandler
import ellevio.utils.updateToolbarMetrics
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get
import kotlin.math.max

class LoginActivity : ActivityWithResult(), LoginWithCodeWorkflow {
    private lateinit var binding: ActivityLoginRootBinding

    /**
     * Receives the auth and refresh tokens from every onNewToken callback.
     */
    private val profile: Profile = Injekt.get()

    // 2 - password recovery by code, 3 - password reset
    override var type: Int = 2
        /**
         * Set only from the launching intent in onCreate; it picks the titles, metric events and
         * what happens after a token arrives.
         */
        private set
    /**
     * The account last sent to authVpbxCode1; it is reused for code checks and resends and
     * survives recreation through the saved state.
     */
    private var currentAccount: String = ""
    /**
     * Filled by onNewToken and passed to setVpbxCredentials when a new password is committed.
     */
    private var currentToken: String = ""

    private val mangoAuthorizer: MangoAuthorizer = Injekt.get()
    private val mangoAuthorizerListener = object : MangoAuthorizer.Listener {
        override fun onSipList(authToken: String, sips: Array<String>) {
            // With no SIP accounts the flow unwinds to account input, and the error is posted 500
            // ms later, so the banner appears after the stack has been unwound.
            if (sips.isEmpty()) {
                isWorking = false
                Log.e(TAG, "#login no sip accounts")
                popBackToLoginInput()
                uiHandler.postDelayed(
                    {
                        showError(getString(R.string.error_no_sip_accounts))
                    },
                    500
                )
                // Type 2 reports the code-login error and type 3 the reset error; any other type
                // yields null, so nothing is reported.
                when (type) {
                    2 -> Metrica.Events.LOGIN_ERROR_CODE
                    3 -> Metrica.Events.LOGIN_ERROR_RESET
                    else -> null
                }?.let { Metrica.reportEvent(it) }
                return
            }

            Log.d(TAG, "#login got ${sips.size} sips")

            binding.toolbar.hideKeyboard()

            // Each entry is split at its first colon into name and password, so "101:pw:x" gives
            // ("101", "pw:x"); an entry with no colon gives the whole string for both, because
            // both substring calls return the original string when the delimiter is missing.
            val sipAccounts = sips.map {
                Pair(it.substringBefore(":"), it.substringAfter(":"))
            }.toMutableList()
            // A single account skips the selection screen and goes straight to the splash login;
            // isWorking is left set here.
            if (sipAccounts.size == 1) {
                val (sipName, sipPass) = sipAccounts.first()
                doSipSelect(sipName, sipPass)
            } else {
                isWorking = false
                proceedToSelectSip(sipAccounts)
            }
        }

        // Stores the tokens before branching, so the reset path (type 3) has currentToken ready
        // for commitNewPassword, and every other type fetches SIP credentials right away.
        override fun onNewToken(action: QueueEndpoint, authToken: String, refreshToken: String) {
            Log.d(TAG, "#login got new auth_token")
            currentToken = authToken
            profile.mangoAuthToken = authToken
            profile.mangoRefreshToken = refreshToken
            when (type) {
                3 -> {
                    isWorking = false
                    proceedToNewPassword()
                }
                else -> {
                    mangoAuthorizer.getSipCredentials(authToken)
                }
            }
        }

        override fun onCodeSent(user: String, nextDelaySeconds: Int) {
            Log.d(TAG, "#login code sent: $user, $nextDelaySeconds / $currentAccount")
            isWorking = false
            proceedToPincodeConfirm(user, nextDelaySeconds)
        }

        // Requests SIP credentials only if the new-password screen is still on top; otherwise the
        // reply is ignored and isWorking stays set.
        override fun onCredentialsSet(authToken: String) {
            Log.d(TAG, "#login credentials set")
            when (getActiveFragment()) {
                is LoginCreatePasswordNewPasswordFragment -> {
                    mangoAuthorizer.getSipCredentials(authToken)
                }
            }
        }

        override fun onError(action: QueueEndpoint, error: Throwable) {
            isWorking = false

            Log.e(TAG, "#login on error $action, $error (${error.message})")

            // Only failures of these four endpoints are counted as login errors; other actions,
            // such as sending the code, report no metric.
            when (action) {
                is MangoAuthorizerEndpoints.AuthVpbx,
                is MangoAuthorizerEndpoints.AuthVpbxCode2,
                is MangoAuthorizerEndpoints.GetSipCredentials,
                is MangoAuthorizerEndpoints.SetVpbxCredentials -> {
                    when (type) {
                        2 -> Metrica.Events.LOGIN_ERROR_CODE
                        3 -> Metrica.Events.LOGIN_ERROR_RESET
                        else -> null
                    }?.let { Metrica.reportEvent(it) }
                }
            }

            val fragment = getActiveFragment()

            val isWrongCredentials = error is MangoApiErrors.BadUsernameOrPassword

            // Picks the user-visible text; for the rate limit the delay is shown in whole minutes
            // with a floor of one, so a delay of 30 gives 1 and 150 gives 2.
            val userMessage = when {
                isWrongCredentials -> {
                    // A bad-credentials reply on the account screen means no employee matches the
                    // email or phone, not a wrong password.
                    if (fragment is LoginCreatePasswordAccountInputFragment) {
                        getString(R.string.login_no_employee_for_email_or_phone)
                    } else {
                        getString(R.string.error_wrong_login_or_pass)
                    }
                }
                error is MangoApiErrors.RequestLimit -> {
                    getString(
                        R.string.login_api_limit_error,
                        max(error.delay / 60, 1)
                    )
                }
                error is MangoApiErrors.MangoError -> {
                    error.toText(resources)
                }
                else -> {
                    // Falls back to the exception message, or to the service-unavailable text with
                    // code -2 when there is none.
                    error.message
                        ?: getString(R.string.error_service_unavailable, -2)
                }
            }

            // Mango API errors are prefixed with their result or HTTP status through the format
            // string; other errors show the bare text.
            val message = when (error) {
                is MangoApiErrors.MangoError -> {
                    getString(
                        R.string.login_error_fmt,
                        error.resultOrHttpStatus,
                        userMessage
                    )
                }
                else -> userMessage
            }

            // How an error is shown depends on the screen the user is on.
            when (fragment) {
                is LoginCreatePasswordNewPasswordFragment -> {
                    showError(message)
                }

                is LoginCreatePasswordPincodeConfirmFragment -> {
                    when (action) {
                        is MangoAuthorizerEndpoints.GetSipCredentials -> {
                            // A SIP credentials failure after a valid code leaves the pincode
                            // screen before the banner is shown.
                            onBackPressed()
                            showError(message)
                        }
                        else -> {
                            // A wrong code only marks the pincode field; any other failure clears
                            // the entered code and shows the banner.
                            if(isWrongCredentials) {
                                fragment.setPincodeErrored(true)
                            } else {
                                fragment.resetPincode()
                                showError(message)
                                // The rate-limit delay is in seconds, so a delay of 90 moves the
                                // resend time 90000 ms ahead.
                                if (error is MangoApiErrors.RequestLimit) {
                                    fragment.setCanResendAt(
                                        System.currentTimeMillis() + (error.delay * 1000)
                                    )
                                }
                            }
                        }
                    }
                }

                is LoginCreatePasswordAccountInputFragment -> {
                    showError(message)
                    if (isWrongCredentials) {
                        // Besides the banner, the account screen offers help with entering
                        // credentials.
                        fragment.showCredenitalsAssistance()
                    }
                }
                else -> {
                    showError(message)
                }
            }
        }
    }

    /**
     * Setting true clears the banner; every set locks or unlocks input, and only the account-input
     * and new-password screens can be locked.
     */
    private var isWorking: Boolean = false
        set(v) {
            field = v
            if (v) {
                showError(null)
            }
            lockInput(v)
        }

    /**
     * The last fragment the manager holds is treated as the visible screen; every transaction here
     * replaces the single container, so this is the top screen.
     */
    private fun getActiveFragment(): Fragment? {
        return supportFragmentManager.fragments.lastOrNull()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginRootBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setWindowStatusBarColor(this, ContextCompat.getColor(this, R.color.colorStatusBar))
        makeStatusBarTranslucent(this)
        // The root keeps the system-bar bottom inset as padding, and the top inset is recomputed
        // on every inset change.
        ViewCompat.setOnApplyWindowInsetsListener(binding.rootWindow) { v, insets ->
            val bottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, bottom)
            updateInsets()
            insets
        }
        updateInsets()

        mangoAuthorizer.setAuthListener(mangoAuthorizerListener)

        // A missing extra gives -1, which falls into the finish branch below when the activity
        // starts fresh.
        type = intent.getIntExtra(ARG_TYPE, -1)

        if (savedInstanceState == null) {
            // не восстанавливаем состояние а начинаем вход в первый раз.

            val fragment = when (type) {
                // Both types start on the same account-input screen; the type only changes titles,
                // metrics and the step after the token.
                2 -> LoginCreatePasswordAccountInputFragment()
                3 -> LoginCreatePasswordAccountInputFragment()
                else -> {
                    finish()
                    return
                }
            }
            // commitNow makes the fragment visible to getActiveFragment before updateUiState runs
            // at the end of onCreate.
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, fragment, fragment.javaClass.name)
                .commitNow()
        } else {
            // Going through the isWorking setter re-locks the input of the restored fragment.
            currentAccount = savedInstanceState.getString(STATE_ACCOUNT) ?: ""
            currentToken = savedInstanceState.getString(STATE_TOKEN) ?: ""
            isWorking = savedInstanceState.getBoolean(STATE_WORKING)
        }

        binding.toolbar.apply {
            setSupportActionBar(this)
            enableBackAction(this, true)
            setNavigationOnClickListener { onBackPressed() }
        }

        // Opening the keyboard hides the error banner, so the user can start typing again without
        // the old message.
        KeyboardVisibility.addListener(this, object : KeyboardVisibility.Listener {
            override fun onKeyboardVisibilityChanged(visible: Boolean) {
                if (visible) {
                    showError(null)
                }
            }
        })

        updateUiState()
    }

    /**
     * Pads the app bar and shifts the error banner down by the status bar height, because the
     * status bar is translucent and content draws beneath it.
     */
    private fun updateInsets() {
        binding.toolbar.updateToolbarMetrics()
        val statusHeight = statusBarHeight(this)

        binding.appBar.apply {
            setPadding(paddingLeft, statusHeight, paddingRight, paddingBottom)
        }

        binding.errorBanner.setInsetTop(statusHeight)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateInsets()
    }

    /**
     * The splash result only stores its error; the unwind happens here, once fragments are resumed
     * and popping the back stack is allowed. The listener cleared in onPause is registered again
     * afterwards.
     */
    override fun onResumeFragments() {
        super.onResumeFragments()
        pendingUnwindWithError?.let {
            pendingUnwindWithError = null
            popBackToLoginInput()
            updateUiState()
            showError(it)
        }
        mangoAuthorizer.setAuthListener(mangoAuthorizerListener)
    }

    /**
     * Unregistering drops late authorizer replies, and clearing isWorking unlocks the input for
     * when the user returns.
     */
    override fun onPause() {
        super.onPause()
        mangoAuthorizer.setAuthListener(null)
        isWorking = false
    }

    /**
     * Pending authorizer requests are cancelled whenever the activity finishes, including on an
     * unknown type in onCreate.
     */
    override fun finish() {
        super.finish()
        mangoAuthorizer.cancelOperations()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_ACCOUNT, currentAccount)
        outState.putString(STATE_TOKEN, currentToken)
        outState.putBoolean(STATE_WORKING, isWorking)
    }

    /**
     * Handles the splash login result: success finishes this screen, while RESULT_CANCELED reports
     * failure and keeps the error text from the "result1" extra for onResumeFragments.
     */
    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_LOGIN_SPLASH -> {
                val failed = resultCode == RESULT_CANCELED
                when (type) {
                    2 -> {
                        Metrica.reportEvent(
                            if (failed) Metrica.Events.LOGIN_ERROR_CODE
                            else Metrica.Events.LOGIN_DONE_CODE
                        )
                    }
                    3 -> {
                        Metrica.reportEvent(
                            if (failed) Metrica.Events.LOGIN_ERROR_RESET
                            else Metrica.Events.LOGIN_DONE_RESET
                        )
                    }
                }
                if (failed) {
                    isWorking = false
                    pendingUnwindWithError = data?.getStringExtra("result1")
                } else {
                    finish()
                }
            }
        }
    }

    /**
     * Holds the error text between onActivityResult2 and onResumeFragments; null means nothing is
     * pending.
     */
    private var pendingUnwindWithError: String? = null

    /**
     * The toolbar title follows the top fragment, and the account screen's title also depends on
     * type.
     */
    private fun updateUiState() {
        val fragment = getActiveFragment() ?: return
        val titleResource = when (fragment) {
            is LoginCreatePasswordAccountInputFragment -> {
                when (type) {
                    2 -> R.string.login_page_recovery_password
                    3 -> R.string.login_page_create_password
                    else -> -1
                }
            }
            is LoginCreatePasswordNewPasswordFragment -> R.string.login_page_create_password
            is LoginCreatePasswordPincodeConfirmFragment -> R.string.login_page_pincode_confirm
            is LoginSelectSipFragment -> R.string.settings_account
            else -> -1
        }
        supportActionBar?.setTitle(titleResource)
    }

    private fun lockInput(lock: Boolean) {
        when (val fragment = getActiveFragment()) {
            is LoginCreatePasswordAccountInputFragment -> {
                fragment.setLocked(lock)
            }
            is LoginCreatePasswordNewPasswordFragment -> {
                fragment.setLocked(lock)
            }
        }
    }

    /**
     * Null or blank text hides the banner, so showError(null) is how callers clear it.
     */
    private fun showError(message: String?) {
        if (message.isNullOrBlank()) {
            binding.errorBanner.hide()
        } else {
            binding.errorBanner.show(message)
        }
    }

    /**
     * When offline it shows a toast and returns false, and the callers send no request.
     */
    private fun internetConnectionIsReady(): Boolean {
        if (!isInternetAvailable(this)) {
            showToast(this, getString(R.string.error_no_internet_connection))
            return false
        }
        return true
    }

    /**
     * The class name is both the tag and the back-stack name; executing at once lets updateUiState
     * see the new fragment.
     */
    private fun switchToFragment(fragment: Fragment) {
        val fragmentId = fragment.javaClass.name
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.right_slide_in,
                R.anim.left_slide_out,
                R.anim.left_slide_in,
                R.anim.right_slide_out,
            )
            .replace(R.id.fragmentContainer, fragment, fragmentId)
            .addToBackStack(fragmentId)
            .commit()
        supportFragmentManager.executePendingTransactions()

        updateUiState()
    }

    // Returns true if at least one back stack entry was popped
    private fun popBackStackToFragment(fragmentId: String): Boolean {
        // Pops while the top fragment is not the target and a pop succeeds; attempts counts
        // passes, so with account, pincode and new-password screens on the stack it takes three
        // passes and returns true, while an account screen already on top takes one pass and
        // returns false.
        val manager = supportFragmentManager
        var attempts = 0
        do {
            val fragment = manager.fragments.lastOrNull()
            attempts++
        } while (fragment != null
            && fragment.tag != fragmentId
            && manager.popBackStackImmediate()
        )

        return attempts > 1
    }

    // region LoginWithCodeWorkflow
    override fun doStateUpdate(changed: Boolean) {
        // Any real change to the user's input hides a stale error.
        if (changed) {
            showError(null)
        }
    }

    /**
     * Opens a separate LoginActivity instance with type 3 on top of this one, after cancelling
     * this screen's pending requests.
     */
    override fun doPasswordCreate() {
        mangoAuthorizer.cancelOperations()
        isWorking = false
        start(this, 3)
        Metrica.reportEvent(Metrica.Events.LOGIN_SIGN_RESET)
    }

    /**
     * A blank password is only counted as a metric; the splash login is still started with it.
     */
    override fun doSipSelect(sip: String, password: String) {
        if (password.isBlank()) {
            Metrica.reportEvent(Metrica.Events.LOGIN_EMPTY_PASS)
        }
        LoginSplashActivity.startForResult(
            this,
            sip,
            password,
            REQUEST_LOGIN_SPLASH
        )
    }

    /**
     * Ignored while a request is running; the pincode and SIP screens act through their own
     * callbacks instead.
     */
    override fun doActionNext() {
        if (isWorking) {
            return
        }

        when (val fragment = getActiveFragment() ?: return) {
            is LoginCreatePasswordAccountInputFragment -> {
                val account = fragment.account
                loginWithPincode(account)
            }
            is LoginCreatePasswordPincodeConfirmFragment -> {
                // use doPincodeCheck
            }
            is LoginCreatePasswordNewPasswordFragment -> {
                val password = fragment.password
                commitNewPassword(password)
            }
            is LoginSelectSipFragment -> {

            }
        }
    }

    /**
     * Does not set isWorking; the result arrives as onNewToken or onError.
     */
    override fun doPincodeCheck(pincode: String) {
        mangoAuthorizer.authVpbxCode2(currentAccount, pincode)
    }

    /**
     * The reply comes through onCodeSent, which reuses the pincode screen already on top.
     */
    override fun doPincodeResend() {
        mangoAuthorizer.authVpbxCode1(currentAccount)
    }

    /**
     * From SIP selection or new password, back returns straight to account input, skipping the
     * pincode screen.
     */
    override fun onBackPressed() {
        val fragment = getActiveFragment()
        when {
            fragment is LoginSelectSipFragment
                    || fragment is LoginCreatePasswordNewPasswordFragment -> {
                popBackToLoginInput()
            }
            fragment is LoginCreatePasswordAccountInputFragment
                    || fragment is LoginCreatePasswordPincodeConfirmFragment -> {
                super.onBackPressed()
            }
            else -> {
                super.onBackPressed()
            }
        }
        updateUiState()
    }

    private fun popBackToLoginInput(): Boolean {
        val inputFragmentTag = LoginCreatePasswordAccountInputFragment::class.java.name
        return popBackStackToFragment(inputFragmentTag)
    }

    private fun proceedToPincodeConfirm(user: String, nextDelaySeconds: Int) {
        // On a resend the pincode screen is already on top and is updated in place; otherwise a
        // new one is pushed.
        val fragment = (getActiveFragment() as? LoginCreatePasswordPincodeConfirmFragment) ?: run {
            (LoginCreatePasswordPincodeConfirmFragment().also {
                switchToFragment(it)
            })
        }

        // nextDelaySeconds of 60 allows a resend 60000 ms from now.
        fragment.setCanResendAt(System.currentTimeMillis() + (nextDelaySeconds * 1000))
        fragment.setPincodeSentTo(user)
    }

    private fun proceedToNewPassword() {
        switchToFragment(LoginCreatePasswordNewPasswordFragment())
    }

    private fun proceedToSelectSip(sipList: List<Pair<String, String>>) {
        switchToFragment(LoginSelectSipFragment.instance(sipList))
    }

    /**
     * A blank account or no connection sends nothing and leaves input unlocked.
     */
    private fun loginWithPincode(account: String) {
        if (account.isNotBlank()
            && internetConnectionIsReady()
        ) {
            isWorking = true
            currentAccount = account
            mangoAuthorizer.authVpbxCode1(currentAccount)
        }
    }

    /**
     * Uses the token stored by onNewToken; a blank password or no connection sends nothing.
     */
    private fun commitNewPassword(password: String) {
        if (password.isNotBlank()
            && internetConnectionIsReady()
        ) {
            isWorking = true
            mangoAuthorizer.setVpbxCredentials(currentToken, password)
        }
    }
    // endregion

    companion object {
        private const val TAG = "LoginActivity"

        private const val REQUEST_LOGIN_SPLASH = 1

        /**
         * Keys for the intent extra and the saved instance state.
         */
        private const val ARG_TYPE = "arg1"
        private const val STATE_ACCOUNT = "state1"
        private const val STATE_TOKEN = "state2"
        private const val STATE_WORKING = "state3"

        var appLaunchedSent = false

        /**
         * The type given here must be 2 or 3; any other value makes the new activity finish in
         * onCreate.
         */
        fun start(context: AppCompatActivity, type: Int) {
            context.startActivity(
                Intent(context, LoginActivity::class.java).apply {
                    putExtra(ARG_TYPE, type)
                }
            )
        }
    }
}
