/*
 * Runs the login flow as one activity that swaps LoginFragment screens in a single container and
 * implements LoginFlow so those screens can call back into it. start() picks the entry screen: SSO
 * when opened by link with a stored product UUID, otherwise OIDC or phone depending on
 * loginAuth.checkOidcAvailable(). Screens advance through the show* methods, which trim the shared
 * LoginModel and call switchToFragment, whose transactions wait in fragmentTasks until the
 * activity is resumed. Errors pass through buildError to a banner or ErrorDialog, after which
 * onErrorShown resets the flow per screen. showMessenger ends the flow by resuming the session and
 * replacing the task with MainActivity.
 */
package com.pelmebex.talker.login.activity

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.pelmebex.talker.App
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ActivityLogin2Binding
import com.pelmebex.talker.login.LoginAuthorizer
import com.pelmebex.talker.login.LoginFlow
import com.pelmebex.talker.login.LoginFragmentType
import com.pelmebex.talker.login.LoginModel
import com.pelmebex.talker.login.PincodeSender
import com.pelmebex.talker.login.fragments.BySso
import com.pelmebex.talker.login.fragments.LoginFragment
import com.pelmebex.talker.login.fragments.PickSip
import com.pelmebex.talker.login.fragments.Register
import com.pelmebex.talker.main.MainActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ellevio.BaseUriConfig
import ellevio.api.StatisticsApi
import ellevio.api.myAccountAbonentId
import ellevio.api.myProductId
import ellevio.config.BuildType
import ellevio.config.DevPreferences
import ellevio.errors.ApiException
import ellevio.errors.AppException
import ellevio.errors.AuthExceptionProvider
import ellevio.errors.MangoApiException
import ellevio.log.BaseLogger
import ellevio.messenger.AuthStorage
import ellevio.messenger.ConnectivityMonitor
import ellevio.messenger.Profile
import ellevio.messenger.Session
import ellevio.messenger.SessionState
import ellevio.messenger.Statistics
import ellevio.notifications.notificationCenter
import ellevio.sentry.actions.SentryLogin
import ellevio.sentry.actions.SentryLogin.LoginScreen
import ellevio.serverApi
import ellevio.singletons.Log
import ellevio.singletons.Metrica
import ellevio.ui.dialogs.SendReportActivity
import ellevio.ui.dialogs.logged
import ellevio.ui.elements.PasswordEditText
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.ui.helpers.adjustSystemInsets
import ellevio.ui.helpers.elevateOnScroll
import ellevio.utils.AuthTabLauncher
import ellevio.utils.ONCE_CLICK_TIMEOUT
import ellevio.utils.TAG
import ellevio.utils.configureBackNavigation
import ellevio.utils.createThemedYesNo
import ellevio.utils.enableBackAction
import ellevio.utils.hideKeyboard
import ellevio.utils.ignoreResult
import ellevio.utils.isInternetAvailable
import ellevio.utils.launchOnMain
import ellevio.utils.runWhenResumed
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView
import ellevio.utils.showToast
import ellevio.utils.showWhenResumed
import ellevio.utils.uiHandler
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class LoginActivity : AppCompatActivity(), LoginFlow {
    companion object {
        /**
         * Process-wide flag set only by the app-launch statistics request's success callback;
         * while true, notifyStart skips that request for later instances of this activity.
         */
        var appLaunchedSent: Boolean = false

        /**
         * NEW_TASK lets a non-activity context launch it; SINGLE_TOP delivers a repeat launch to
         * an instance already on top through onNewIntent, which restarts the flow.
         */
        fun start(context: Context) {
            val intent = Intent(context, LoginActivity::class.java).also {
                it.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            context.startActivity(intent)
        }
    }

    private lateinit var binding: ActivityLogin2Binding
    /**
     * Set by showError and cleared by resetError.
     */
    override var lastError: Throwable? = null
    private val authStorage = Injekt.get<AuthStorage>()
    /**
     * Replaced with an empty model at each start(); the show* methods replace it with copies that
     * keep earlier fields and clear those the next screen fills again.
     */
    override var model: LoginModel = LoginModel("", "", "", null, null)
        private set
    override val loginAuth = LoginAuthorizer()
    /**
     * Receives the browser result: an OK result with a URI goes through handleOidcAuthorization,
     * anything else cancels the pending OIDC authorization.
     */
    override val authTabLauncher = AuthTabLauncher(this) {
        if (it.resultCode == RESULT_OK && it.resultUri != null) {
            Log.d(TAG, "#oidc auth-result ${it.resultCode}")
            handleOidcAuthorization(it.resultUri)
        } else {
            Log.d(TAG, "#oidc auth-result ${it.resultCode}")
            loginAuth.cancelOidcAuthorization()
        }
    }

    override val pincodeSender = PincodeSender()

    /**
     * The last LoginFragment in the manager's list, which after a replace is the shown screen;
     * null before the first switch.
     */
    private val activeFragment: LoginFragment?
        get() = supportFragmentManager.fragments.findLast { it is LoginFragment } as? LoginFragment

    /**
     * Screen actions that could not run because the activity was not resumed; onResumeTasks drains
     * them oldest first.
     */
    private val fragmentTasks = mutableListOf<() -> Unit>()

    private val connectivityMonitor = Injekt.get<ConnectivityMonitor>()
    /**
     * Registered in onCreate and removed in onDestroy; forwards each change and the connection
     * fingerprint to the active login trace, if any.
     */
    private val connectivityListener = object : ConnectivityMonitor.Listener {
        override fun onConnectivityStateChanged(connected: Boolean) {
            val fp = connectivityMonitor.getConnectionFingerprint()
            SentryLogin.active()?.addNetworkStateChange(connected, fp)
        }
    }

    private val stats = LoginStats()

    /**
     * The entry screen most recently shown, used to report the login method on success.
     */
    private var entryType: LoginFragmentType? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // FLAG_SECURE blocks screenshots and the recents thumbnail unless this build enables the
        // environment picker.
        if (!BuildType.devFeatures.login.showEnvironment)
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)

        with(ActivityLogin2Binding.inflate(layoutInflater)) {
            setContentView(root)
            binding = this
        }

        adjustActivityInsets(StatusStyle.light, topBound = null, navigationBarStyle = NavigationStyle.light)
        binding.fragmentScroll.adjustSystemInsets(bottom = true)
        binding.errorBanner.adjustSystemInsets(top = true)
        binding.toolbar.adjustSystemInsets(start = true)

        // Toolbar and system back both route to backPressed; the arrow starts hidden and updateUI
        // shows it once the back stack is non-empty.
        binding.toolbar.configureBackNavigation(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                backPressed()
            }
        })
        supportActionBar?.title = ""
        binding.toolbar.enableBackAction(false)

        binding.appBar.elevateOnScroll(binding.fragmentScroll)

        connectivityMonitor.addListener(connectivityListener)

        // Ignore repeated clicks on the same view within the click timeout.
        binding.editServer.setOnClickListener { view ->
            val viewId = System.identityHashCode(view)
            if (setOnClickOnceListener_lastView == viewId &&
                    SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT
            ) return@setOnClickListener
            setOnClickOnceListener_lastView = viewId
            setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
            EditEnvironmentActivity.show(this)
        }
        stats.notifyStart()

        // An empty previous version is treated as a first launch: a version is recorded and
        // notification settings applied once.
        if (BuildType.getPreviousVersion(false).isEmpty()) {
            BuildType.updatePreviousVersion("1.0.10514")
            notificationCenter.applySettings()
        }
        notificationCenter.updateShortcutBadge(0)

        // Seeds the field with the current server name; updateUI later compares the field with
        // serverApi.NAME to notice an environment change.
        binding.editServer.setText(serverApi.NAME)
        start()
    }

    /**
     * An ACTION_VIEW URI that handleOidcAuthorization recognises is consumed here; any other
     * intent restarts the flow from the entry screen.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val uri = intent.data

        if (intent.action == Intent.ACTION_VIEW && uri != null) {
            if (handleOidcAuthorization(uri)) return
        }

        this.start()
    }

    private fun handleOidcAuthorization(uri: Uri?): Boolean {
        if (uri == null) return false

        val oidcUri = Uri.parse("mtalker://oidc")
        if (uri.scheme == oidcUri.scheme && uri.host == oidcUri.host && uri.path == oidcUri.path) {
            if (authStorage.isAuthorized) return true // Already authorized. Ignore.
            loginAuth.proceedOidcAuthorization(uri)
            return true
        } else if (uri.scheme == "mtalker" && uri.host == "legacy-login") {
            if (authStorage.isAuthorized) return true // Already authorized. Ignore.
            loginAuth.cancelOidcAuthorization()
            showLoginByPhone()
            return true
        }

        return false
    }

    override fun onDestroy() {
        connectivityMonitor.removeListener(connectivityListener)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Posted so it runs after onResume returns, after results and new intents delivered before
        // resume have been handled. A browser wait still pending then counts as abandoned by the
        // user; a token exchange that a redirect started goes on.
        uiHandler.post { loginAuth.cancelOidcAuthorization(onlyBrowser = true) }
        // An authorized session has nothing to do here, so the activity closes on any resume after
        // login.
        if (authStorage.isAuthorized) finish()
    }

    /**
     * Each task is removed before it runs, so it is never invoked twice even if the queue changes
     * while it runs.
     */
    private fun onResumeTasks() {
        while (fragmentTasks.isNotEmpty()) fragmentTasks.removeAt(0).invoke()
    }

    /**
     * Runs the action at once when resumed; otherwise queues it and registers a drain with
     * runWhenResumed, so fragment transactions wait for the resumed state. Several queued actions
     * register several drains, but a drain that finds the queue empty does nothing.
     */
    private fun addResumeTask(action: () -> Unit) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            action.invoke()
        } else {
            fragmentTasks.add(action)
            runWhenResumed(::onResumeTasks)
        }
    }

    /**
     * Drops queued screen switches first so a stale one cannot run after the reset, then pops
     * every back stack entry once resumed. A switch queued right after this runs after the pop,
     * because the queue keeps call order.
     */
    private fun clearBackStack() {
        fragmentTasks.clear()
        addResumeTask {
            supportFragmentManager.popBackStackImmediate(
                    null, FragmentManager.POP_BACK_STACK_INCLUSIVE
            )
        }
    }

    private fun switchToFragment(type: LoginFragmentType) {
        switchToFragment(type.new())
    }

    /**
     * The old fragment is read at call time, not when the queued task runs, and decides both
     * animation and back stack handling. A switch to the type already shown is ignored.
     */
    private fun switchToFragment(fragment: LoginFragment) {
        val type = fragment.type
        val oldFragment = activeFragment
        if (oldFragment?.type == type) return

        // The type name is both the fragment tag and the back stack entry name.
        val tag = type.name

        addResumeTask {
            supportFragmentManager.beginTransaction().apply {
                // The first screen appears without animation and outside the back stack, so back
                // on it reaches the onboarding branch of backPressed.
                if (oldFragment != null) {
                    setCustomAnimations(
                            R.anim.right_slide_in,
                            R.anim.left_slide_out,
                            R.anim.left_slide_in,
                            R.anim.right_slide_out
                    )
                } else setCustomAnimations(0, 0, 0, 0)

                replace(R.id.fragmentContainer, fragment, tag)
                if (oldFragment != null) {
                    addToBackStack(tag)
                    commit()
                } else commitNow() // always immediately if no prev fragment.
            }
            // Applies a plain commit right away as well, so activeFragment already returns the new
            // screen when the task finishes.
            supportFragmentManager.executePendingTransactions()
        }
    }

    /**
     * Checks run in order: SSO by link resets the authorizer and reloads providers instead of
     * leaving; Register swallows back; an empty back stack returns to onboarding and closes this
     * activity; otherwise the top entry is popped, but only while resumed.
     */
    private fun backPressed() {
        if (LoginFlow.ssoOpenMode == LoginFlow.SsoOpenMode.BY_LINK && activeFragment?.type == LoginFragmentType.LOGIN_BY_SSO) {
            loginAuth.reset()
            (activeFragment as? BySso)?.getProviders()
            return
        }

        if (activeFragment is Register) return

        if (supportFragmentManager.backStackEntryCount <= 0) {
            OnboardingActivity.show(this)
            finish()
        } else {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) supportFragmentManager.popBackStack()
        }
    }

    /**
     * Runs in lifecycleScope, so it ends with the activity; the busy indicator covers the OIDC
     * probe.
     */
    override fun start() {

        lifecycleScope.launch {

            model = LoginModel("", "", "", null, null)

            // A link-opened SSO flow with a stored product UUID skips the OIDC probe entirely.
            if (LoginFlow.ssoOpenMode == LoginFlow.SsoOpenMode.BY_LINK && authStorage.ssoProductUUID.isNotEmpty()) {
                showLoginBySSO()
                return@launch
            }

            binding.busy.isVisible = true
            val oidc = loginAuth.checkOidcAvailable()
            // Stops before touching views or switching screens if the coroutine was cancelled
            // during the probe.
            if (!isActive) return@launch
            binding.busy.isGone = true

            if (oidc) showLoginByOidc() else showLoginByPhone()
        }.ignoreResult()
    }

    override fun goBack() {
        backPressed()
    }

    /**
     * Called by screens after they change; records the last entry screen for reportDone, shows the
     * back arrow only when there is something to pop, opens a login trace and sets the title.
     */
    override fun updateUI() {
        val fragment = activeFragment ?: return
        if (fragment.type in arrayOf(LoginFragmentType.LOGIN_BY_PASSWORD, LoginFragmentType.LOGIN_BY_PHONE,
                        LoginFragmentType.LOGIN_BY_OIDC, LoginFragmentType.LOGIN_BY_SSO)) entryType = fragment.type
        binding.toolbar.enableBackAction(supportFragmentManager.backStackEntryCount > 0)
        startSentryTransaction()
        binding.toolbar.setTitle(fragment.title)

        // Builds that hide the environment picker are forced back to the PROD config, with a toast
        // saying so.
        if (!BuildType.devFeatures.login.showEnvironment && serverApi.NAME != BaseUriConfig.PROD_CONFIG.NAME) {
            EditEnvironmentActivity.applyConfig(BaseUriConfig.PROD_CONFIG)
            showToast("Конфигурация изменена на PROD")
        }

        binding.editServer.isVisible = BuildType.devFeatures.login.showEnvironment && fragment.type in arrayOf(
                LoginFragmentType.LOGIN_BY_PASSWORD,
                LoginFragmentType.LOGIN_BY_PHONE,
                LoginFragmentType.LOGIN_BY_OIDC
        )

        // A field that no longer matches serverApi.NAME means the environment changed since the
        // last call, so authorizer state is reset before the field is refreshed.
        if (binding.editServer.text.toString() != serverApi.NAME) loginAuth.reset()
        binding.editServer.setText(serverApi.NAME)
    }

    /**
     * Maps the shown screen to a trace screen; any other type, or no screen, returns without
     * starting one.
     */
    private fun startSentryTransaction() {
        val type = this.activeFragment?.type

        val screen = when (type) {
            LoginFragmentType.LOGIN_BY_PASSWORD -> LoginScreen.LoginByPassword
            LoginFragmentType.LOGIN_BY_PHONE -> LoginScreen.LoginByCode
            LoginFragmentType.LOGIN_BY_SSO -> LoginScreen.LoginBySso
            LoginFragmentType.LOGIN_BY_OIDC -> LoginScreen.LoginByOidc
            LoginFragmentType.SECOND_FACTOR -> LoginScreen.SecondFactor
            LoginFragmentType.ENTER_PIN_CODE -> LoginScreen.EnterPin
            else -> return
        }
        SentryLogin.newIfNotCurrent(screen)
    }

    /**
     * Text priority: the caller's errorText, then a message chosen by error type and screen, then
     * the generic unavailable string formatted with -2 when that is still null. Wrong credentials
     * read per screen: bad login or password on LOGIN_BY_PASSWORD, no employee for phone or SSO,
     * wrong code on SECOND_FACTOR or ENTER_PIN_CODE. Also counts the error for the screen and
     * finishes the active trace. With no screen shown it returns the raw text and reports nothing.
     */
    override fun buildError(error: Throwable, errorText: CharSequence?): CharSequence {

        val fragment = this.activeFragment ?: return errorText ?: error.toString()

        var text = errorText ?: when (error) {
            is MangoApiException.BadUsernameOrPassword -> when (fragment.type) {
                LoginFragmentType.LOGIN_BY_PASSWORD -> getString(R.string.error_wrong_login_or_pass)
                LoginFragmentType.LOGIN_BY_PHONE,
                LoginFragmentType.LOGIN_BY_SSO -> getString(R.string.login_no_employee_for_email_or_phone)
                LoginFragmentType.SECOND_FACTOR,
                LoginFragmentType.ENTER_PIN_CODE -> getString(R.string.login_pincode_wrong)
                else -> error.uiString(this)
            }
            is AppException -> error.uiString(this)
            else -> error.message
        } ?: getString(R.string.error_service_unavailable, -2)
        // Only ApiException carries a status code; other errors report null.
        val statusCode = (error as? ApiException)?.apiCode

        stats.reportError(fragment.type)
        SentryLogin.active()?.finishWithError(
                error, statusCode, text.toString(),
                isInternetAvailable()
        )

        return text
    }

    /**
     * In the SSO by-link mode the text goes into a dialog that replaces one already shown, and
     * onErrorShown runs later when it is closed; otherwise the banner shows it and onErrorShown
     * runs at once.
     */
    override fun showError(error: Throwable, errorText: CharSequence?) {

        val text = buildError(error, errorText)
        lastError = error

        if (LoginFlow.ssoOpenMode == LoginFlow.SsoOpenMode.BY_LINK && authStorage.ssoProductUUID.isNotEmpty()) {
            supportFragmentManager.findFragmentByTag(ErrorDialog::class.java.name)
                    ?.let { it as? ErrorDialog }?.dismissNow()
            ErrorDialog.newInstance(text.toString())
                    .let { it.showWhenResumed(lifecycle, supportFragmentManager, it.javaClass.name) }
            return
        } else binding.errorBanner.show(text)

        onErrorShown()
    }

    /**
     * Entry and code screens start a trace again so a retry is traced; SSO also reloads its
     * providers. Errors on PICK_SIP or REGISTER deauthorize and restart the whole flow.
     */
    private fun onErrorShown() {
        this.activeFragment?.let {
            when (it.type) {
                LoginFragmentType.LOGIN_BY_PASSWORD,
                LoginFragmentType.LOGIN_BY_PHONE,
                LoginFragmentType.LOGIN_BY_OIDC,
                LoginFragmentType.SECOND_FACTOR,
                LoginFragmentType.ENTER_PIN_CODE -> {
                    startSentryTransaction()
                }
                LoginFragmentType.LOGIN_BY_SSO -> {
                    startSentryTransaction()
                    (it as? BySso)?.getProviders()
                }
                LoginFragmentType.PICK_SIP,
                LoginFragmentType.REGISTER -> {
                    authStorage.deauthorize(byUser = false)
                    start()
                }
            }
        }
    }

    override fun resetError() {
        lastError = null
        binding.errorBanner.hide()
    }

    /**
     * Each entry screen resets the authorizer and clears password, product, SIP and second factor
     * while keeping the login. Phone and OIDC also clear the back stack first; SSO and password
     * are switched to without clearing it.
     */
    override fun showLoginByPhone() {
        loginAuth.reset()
        model = model.copy(password = "", productId = "", sip = null, secondFactor = null)
        clearBackStack()
        switchToFragment(LoginFragmentType.LOGIN_BY_PHONE)
    }

    override fun showLoginBySSO() {
        loginAuth.reset()
        model = model.copy(password = "", productId = "", sip = null, secondFactor = null)
        switchToFragment(LoginFragmentType.LOGIN_BY_SSO)
    }

    override fun showLoginByOidc() {
        loginAuth.reset()
        model = model.copy(password = "", productId = "", sip = null, secondFactor = null)
        clearBackStack()
        switchToFragment(LoginFragmentType.LOGIN_BY_OIDC)
    }

    /**
     * Marks the caller busy and clears the error, then suspends in the authorizer while the
     * browser flow runs and moves to SIP selection when it returns. A cancellation only clears the
     * busy state; any other failure also shows an error. Busy is not cleared on success.
     */
    override fun authorizeByOidc(setUiBusy: (Boolean) -> Unit) {
        launchOnMain {
            Log.d(TAG, "#oidc start")
            try {
                setUiBusy.invoke(true)
                this@LoginActivity.resetError()

                loginAuth.authorizeByOidc(authTabLauncher)

                showSelectSip()
                Log.d(TAG, "#oidc done")
            } catch (error: Throwable) {
                Log.d(TAG, "#oidc start failed - $error")
                setUiBusy.invoke(false)
                if (error !is CancellationException) showError(error)
            }
        }
    }

    override fun showLoginByPassword() {
        loginAuth.reset()
        model = model.copy(password = "", productId = "", sip = null, secondFactor = null)
        switchToFragment(LoginFragmentType.LOGIN_BY_PASSWORD)
    }

    /**
     * The login is kept in the model for later screens; without internet the banner shows and the
     * current screen stays.
     */
    override fun showPincode(login: String) {
        resetError()
        model = model.copy(login = login)
        if (internetConnectionIsReady()) switchToFragment(LoginFragmentType.ENTER_PIN_CODE)
    }

    /**
     * The SIP list loads before the switch; the callback switches only if the activity still
     * exists and the same screen is still shown, so a user who moved on meanwhile is not pulled
     * forward. The connectivity check right after only shows the banner; its result is unused.
     */
    override fun showSelectSip() {
        binding.fragmentContainer.hideKeyboard()
        model = model.copy(sip = null, secondFactor = null)

        val oldFragment = activeFragment
        val fragment = LoginFragmentType.PICK_SIP.new() as PickSip

        fragment.prepareSipList(this) {
            if (!isDestroyed && activeFragment == oldFragment) switchToFragment(fragment)
        }
        internetConnectionIsReady()
    }

    /**
     * The chosen pair is logged to the trace and stored in model.sip for the Register screen.
     */
    override fun showRegister(sip: Pair<String, String>) {
        SentryLogin.active()?.sipSelected(sip.first, sip.second)
        model = model.copy(sip = sip)
        switchToFragment(LoginFragmentType.REGISTER)
        internetConnectionIsReady()
    }

    /**
     * Reports success for the remembered entry screen, sets the session's init flags so it loads
     * contacts, histories and folders, resumes it, then replaces the whole task with MainActivity.
     * Cookies are reset after finish().
     */
    override fun showMessenger() {
        entryType?.let { stats.reportDone(it) }
        SentryLogin.active()?.loginDone(myProductId, myAccountAbonentId)
        with(Injekt.get<SessionState>()) {
            initVcards = true
            initHistory = true
            initWebchatHistory = true
            initCallsHistory = true
            initChatFolders = true
        }
        Injekt.get<Session>().resumeSession()

        startActivity(MainActivity.intent(this).also {
            it.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        })
        finish()

        authStorage.resetCookies()
    }

    override fun showSecondFactor(secondFactor: AuthExceptionProvider.SecondFactor) {
        model = model.copy(secondFactor = secondFactor)
        switchToFragment(LoginFragmentType.SECOND_FACTOR)
        internetConnectionIsReady()
    }

    /**
     * Shows the no-connection banner as a side effect when offline; returns whether internet is
     * available.
     */
    override fun internetConnectionIsReady(): Boolean {
        if (!isInternetAvailable()) {
            binding.errorBanner.show(getString(R.string.error_no_internet_connection))
            return false
        }
        return true
    }

    /**
     * The add and delete items use their string resource ids as item ids; saved credentials follow
     * from id 10.
     */
    override fun showDevPopup(attach: View, loginInput: AppCompatEditText, passwordInput: PasswordEditText?) {
        val popup = with(PopupMenu(attach.context, attach, Gravity.BOTTOM)) {
            menu.add(0, R.string.action_add, 1, R.string.action_add)
            menu.add(0, R.string.action_delete, 2, R.string.action_delete)
            with(DevPreferences(App.instance)) {
                // Saved credentials use item ids and orders starting at 10.
                devCreds.forEachIndexed { index, creds ->
                    menu.add(0, index + 10, index + 10, creds.toString())
                }
                setOnMenuItemClickListener {

                    when (it.itemId) {
                        R.string.action_add -> {
                            val username = loginInput.text?.toString()?.trim() ?: ""
                            val password = passwordInput?.getText()?.toString() ?: ""
                            // Stores the trimmed login and the password under the current server
                            // name; an empty login adds nothing and duplicates are not checked.
                            if (username.isNotEmpty()) devCreds = devCreds.toMutableList().also { list ->
                                list.add(DevPreferences.DevCreds(serverApi.NAME, username, password))
                            }
                            true
                        }
                        R.string.action_delete -> {
                            val username = loginInput.text?.toString()?.trim() ?: ""
                            val password = passwordInput?.getText()?.toString() ?: ""
                            if (username.isNotEmpty()) {
                                val creds = DevPreferences.DevCreds(serverApi.NAME, username, password)
                                // With an empty password every entry with that login is removed;
                                // otherwise only entries matching both login and password. The
                                // server name is not compared.
                                devCreds = devCreds.filter {
                                    if (creds.password.isEmpty()) {
                                        it.login != creds.login
                                    } else it.login != creds.login || it.password != creds.password
                                }
                            }
                            true
                        }
                        else -> {
                            // Maps the item id back to a list index, e.g. id 12 fills login and
                            // password from devCreds[2]; an index out of range is ignored.
                            val credsIndex = it.itemId - 10
                            if (credsIndex in devCreds.indices) {
                                devCreds[it.itemId - 10].also {
                                    loginInput.setText(it.login)
                                    passwordInput?.setText(it.password)
                                }
                            }
                            true
                        }
                    }
                }
            }
            this
        }
        popup.show()
    }

    /**
     * Inner so it reads the activity's model.login as the account; each of the four login entry
     * types maps to one error and one done event, other types report nothing.
     */
    private inner class LoginStats {

        private val statistics = Injekt.get<Statistics>()

        fun reportError(ft: LoginFragmentType) {

            val loginType = when (ft) {
                LoginFragmentType.LOGIN_BY_PASSWORD -> Metrica.Events.LOGIN_ERROR_PASS
                LoginFragmentType.LOGIN_BY_PHONE -> Metrica.Events.LOGIN_ERROR_CODE
                LoginFragmentType.LOGIN_BY_OIDC -> Metrica.Events.LOGIN_ERROR_OIDC
                LoginFragmentType.LOGIN_BY_SSO -> Metrica.Events.LOGIN_ERROR_SSO
                else -> return
            }

            Metrica.reportEvent(loginType)
            statistics.reportErrorEvent(loginType.eventName, account = model.login)
        }

        fun reportDone(ft: LoginFragmentType) {
            when (ft) {
                LoginFragmentType.LOGIN_BY_PASSWORD -> {
                    Metrica.reportEvent(Metrica.Events.LOGIN_DONE_PASS)
                    statistics.reportLoginEvent(Statistics.LoginType.BY_PASS, model.login)
                }
                LoginFragmentType.LOGIN_BY_PHONE -> {
                    Metrica.reportEvent(Metrica.Events.LOGIN_DONE_CODE)
                    statistics.reportLoginEvent(Statistics.LoginType.BY_CODE, model.login)
                }
                LoginFragmentType.LOGIN_BY_OIDC -> {
                    Metrica.reportEvent(Metrica.Events.LOGIN_DONE_OIDC)
                    statistics.reportLoginEvent(Statistics.LoginType.BY_OIDC, model.login)
                }
                LoginFragmentType.LOGIN_BY_SSO -> {
                    Metrica.reportEvent(Metrica.Events.LOGIN_DONE_SSO)
                    statistics.reportLoginEvent(Statistics.LoginType.BY_SSO, model.login)
                }
                else -> Unit
            }
        }

        fun notifyStart() {
            Metrica.reportEvent(Metrica.Events.SHOW_LOGIN)
            // SHOW_LOGIN is reported every time; the app-launch request is sent again on each
            // start until one succeeds, since only its success callback sets the flag.
            if (appLaunchedSent) return

            val profile = Injekt.get<Profile>()

            val request = StatisticsApi.StatsAppLaunch(profile.deviceId, profile.deviceName)
                    .onSuccess { _, _ ->
                        appLaunchedSent = true
                    }

            StatisticsApi.oneShot(this@LoginActivity, request, authStorage)
        }
    }

    override fun onSendReport(error: String) {
        SendReportActivity.show(this, error, BaseLogger.LogType.ERROR)
    }

    /**
     * Error dialog for the SSO by-link mode; the text travels in the fragment arguments, so it is
     * rebuilt from them when the dialog is recreated.
     */
    class ErrorDialog : DialogFragment() {

        companion object {

            private const val ARG_ERROR = "error"

            fun newInstance(error: String): ErrorDialog {
                val dialog = ErrorDialog()
                val args = Bundle()
                args.putString(ARG_ERROR, error)
                dialog.arguments = args
                return dialog
            }
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // Missing arguments are replaced by an empty bundle, which leaves the message null.
            val args = arguments ?: Bundle().also { arguments = it }
            val context = requireContext()

            val error = args.getString(ARG_ERROR)

            val dialog = AlertDialog.Builder(context).logged
                    .setMessage(error)
                    .setCancelable(true)
                    .setPositiveButton(R.string.action_close) { _, _ -> dismiss() }
                    .setNeutralButton(R.string.complain_title) { _, _ ->
                        (activity as? LoginActivity)?.apply {
                            onSendReport("SSO: $error")
                        }
                    }
                    .createThemedYesNo()

            return dialog
        }

        /**
         * Cancel and dismiss can both fire for one close; this flag lets onErrorShown run once per
         * dialog instance.
         */
        private var shownReported = false

        private fun reportShown() {
            if (shownReported) return
            shownReported = true
            (activity as? LoginActivity)?.onErrorShown()
        }

        override fun onCancel(dialog: DialogInterface) {
            super.onCancel(dialog)
            reportShown()
        }

        override fun onDismiss(dialog: DialogInterface) {
            super.onDismiss(dialog)
            reportShown()
        }
    }

}
