/*
 * Drives the app's sign-in flows: password, pincode, two-factor, polled SSO, OIDC with PKCE, and
 * the final SIP registration. Most callback-style methods first clear pending work with reset(),
 * then wrap the caller's callbacks in a MangoAuthApi action and enqueue it. Each successful token
 * response goes through saveToken, which keeps the auth token in tempMangoToken for later calls
 * such as setPassword and getSipList and stores both tokens in AuthStorage. The OIDC path is
 * suspend-based: authorizeByOidc waits on channels that proceedOidcAuthorization fills with the
 * browser redirect and cancelOidcAuthorization closes. register and the feature and
 * password-settings lookups go through OneShotApi instead of the Mango queue.
 */
package com.pelmebex.talker.login

import android.net.Uri
import android.util.Base64
import com.pelmebex.talker.App
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.channels.Channel
import ellevio.api.Responses.PasswordSettings
import ellevio.api.OneShotApi
import ellevio.api.myAccount
import ellevio.api.myAccountAbonentId
import ellevio.api.myProductId
import ellevio.serverApi
import ellevio.utils.removePrefix
import ellevio.utils.takeIfNotEmpty
import ellevio.utils.currentStackTrace
import ellevio.utils.uiHandler
import ellevio.config
import ellevio.config.BuildType
import ellevio.config.ServerTogglesPreferences
import ellevio.errors.AuthApiException.SsoError
import ellevio.errors.NetworkException
import ellevio.errors.EllevioApiException
import ellevio.mango.Auth.MangoAuthApi
import ellevio.mango.Auth.MangoAuthApi.DiscoverOidc.OidcConfiguration
import ellevio.mango.Auth.MangoAuthApi.SsoProviders.Response.SsoProvider
import ellevio.messenger.AuthStorage
import ellevio.messenger.Profile
import ellevio.sentry.actions.SentryLogin
import ellevio.settings
import ellevio.singletons.Log
import ellevio.singletons.Metrica
import ellevio.utils.AuthTabLauncher
import ellevio.utils.CustomTabsHelper
import uy.kohesive.injekt.api.get
import uy.kohesive.injekt.injekt

class LoginAuthorizer {
    private val TAG = javaClass.simpleName

    private val authStorage = injekt.get<AuthStorage>()
    private val profile = injekt.get<Profile>()
    private val mangoAuthorizer = MangoAuthApi()
    /**
     * Holds the last auth token passed to saveToken and stays empty until one arrives;
     * getUserInfo, setPassword and getSipList read it, and it lives only in this instance.
     */
    private var tempMangoToken: String = ""


    /**
     * Passes a predicate that accepts every endpoint, so all queued Mango actions are dropped;
     * calling it before a new request keeps an action left from an earlier attempt from running
     * afterwards.
     */
    fun reset() {
        @Suppress("OBSOLETE_CODE")
        mangoAuthorizer.removeObsoleteActionsByEndpoint { true }
    }

    /**
     * The token is kept in memory before it is written to AuthStorage, so any follow-up request
     * started from a success callback already sees it.
     */
    private fun saveToken(authToken: String, refreshToken: String) {
        Log.d(TAG, "#login got new tokens")
        tempMangoToken = authToken
        authStorage.updateMangoCredentials(authToken, refreshToken)
    }

    /**
     * Password login; on success the tokens are saved before onDone gets the product id from the
     * response.
     */
    fun login(
        login: String,
        password: String,
        onError: ErrorCallback,
        onDone: LoginDoneCallback,
    ) {
        reset()
        val action = MangoAuthApi.AuthVpbx.build(
            mangoAuthorizer.serializer, profile.deviceId, login, password,
            onError,
        ) { authToken, refreshToken, productId ->
            saveToken(authToken, refreshToken)
            onDone.done(productId)
        }
        mangoAuthorizer.enqueueAction(action)
    }

    /**
     * First step of pincode login: asks the server to send a code for this login, and onSent
     * receives the Int the action reports; checkPincode is the second step with the same login.
     */
    fun sendPincode(
        login: String,
        onError: ErrorCallback,
        onSent: (Int) -> Unit,
    ) {
        reset()
        val action = MangoAuthApi.AuthVpbxCode1(login, onError, onSent)
        mangoAuthorizer.enqueueAction(action)
    }

    fun checkPincode(
        login: String,
        pincode: String,
        onError: ErrorCallback,
        onDone: LoginDoneCallback,
    ) {
        reset()
        val action = MangoAuthApi.AuthVpbxCode2(profile.deviceId, login, pincode, onError) { authToken, refreshToken, productId ->
            saveToken(authToken = authToken, refreshToken)
            onDone.done(productId)
        }
        mangoAuthorizer.enqueueAction(action)
    }

    /**
     * Finishes a two-factor login with the token from an earlier step and the entered code, using
     * the same token-saving path as login.
     */
    fun check2FA(
        token: String,
        code: String,
        onError: ErrorCallback,
        onDone: LoginDoneCallback
    ) {
        reset()
        val action = MangoAuthApi.Auth2FACode(profile.deviceId, token, code, onError) { authToken, refreshToken, productId ->
            saveToken(authToken = authToken, refreshToken)
            onDone.done(productId)
        }
        mangoAuthorizer.enqueueAction(action)
    }

    fun getUserInfo(
        onError: ErrorCallback,
        onDone: LoginDoneCallback,
    ) {
        reset()
        // Sends tempMangoToken as it is right now, so this gives a useful answer only after some
        // flow has called saveToken; before that it sends an empty string.
        val action = MangoAuthApi.GetUserInfo(onError, onDone, tempMangoToken)
        mangoAuthorizer.enqueueAction(action)
    }

    fun setPassword(
        password: String,
        onError: ErrorCallback,
        onDone: () -> Unit,
    ) {
        // Records a stack trace when no token has been saved yet; the request is still sent with
        // the empty token.
        if (tempMangoToken.isEmpty()) Log.wtf("check", currentStackTrace)
        reset()
        val action = MangoAuthApi.SetVpbxCredentials(tempMangoToken, password, onError, onDone)
        mangoAuthorizer.enqueueAction(action)
    }

    fun getSipList(
        onError: ErrorCallback,
        onDone: (List<String>) -> Unit,
    ) {
        if (tempMangoToken.isEmpty()) Log.wtf("check", currentStackTrace)
        reset()
        val action = MangoAuthApi.GetSipCredentials(tempMangoToken, onError, onDone)
        mangoAuthorizer.enqueueAction(action)
    }

    /**
     * Lists the SSO providers for the product stored in AuthStorage and hands only the active ones
     * to callback; a missing product UUID fails at once without a request.
     */
    fun checkSSO(onError: ErrorCallback, callback: (List<SsoProvider>) -> Unit) {
        val productUUID = authStorage.ssoProductUUID
        if (productUUID.isEmpty()) {
            onError.error(SsoError.ValidationError(1135, "no productUUID"))
            return
        }
        SentryLogin.active()?.startLoginWithSSO(productUUID)
        val action = MangoAuthApi.SsoProviders(profile.deviceId, productUUID, onError) { providers ->
            if (BuildType.devFeatures.login.debugSSO && providers.isNullOrEmpty()) {
                val fakeProviders = listOf(
                    SsoProvider("0", "fake SSO: for errorCode = 1101", true, "https"),
                    SsoProvider("1", "fake SSO: for errorCode = 1135, wait token", true, "https"),
                    SsoProvider("2", "fake SSO: for errorCode = 1135, got token", true, "https"),
                    SsoProvider("3", "fake SSO: 4", true, "https"),
                    SsoProvider("4", "fake SSO: 5", true, "https"),
                    SsoProvider("5", "fake SSO: 6", true, "https"),
                )
                callback(fakeProviders)
                return@SsoProviders
            }
            // A null provider list counts as empty, so both cases end in NoActiveProviders.
            val activeProviders = providers?.filter { it.active }.orEmpty()
            if (activeProviders.isEmpty())
                onError.error(SsoError.NoActiveProviders())
            else
                callback(activeProviders)
        }
        mangoAuthorizer.enqueueAction(action)
    }

    fun startSso(ssoProviderId: String, onError: ErrorCallback, onDone: (ssoUrl: String, ssoSessionUid: String) -> Unit) {
        val action = MangoAuthApi.SsoSession(profile.deviceId, authStorage.ssoProductUUID, ssoProviderId, onError, onDone)
        mangoAuthorizer.enqueueAction(action)
    }

    /**
     * Polls for SSO tokens: TokenInProgress schedules the same call again after two seconds,
     * success saves the tokens, and any other error stops polling and reaches onError.
     */
    fun getSsoTokens(ssoSessionUid: String, onError: ErrorCallback, onNewToken: LoginDoneCallback) {
        reset()
        val action = MangoAuthApi.SsoTokens(
            deviceId = profile.deviceId,
            ssoSessionUid = ssoSessionUid,
            onNewToken = { authToken, refreshToken, productId ->
                saveToken(authToken, refreshToken)
                onNewToken.done(productId)
            },
            onError = { error ->
                when (error) {
                    is SsoError.TokenInProgress -> {
                        getSsoTokensTask.start { getSsoTokens(ssoSessionUid, onError, onNewToken) }
                    }
                    else -> {
                        getSsoTokensTask.stop()
                        when {
                            // In debug SSO mode a SessionNotFound is answered after 2000 ms:
                            // session "fake_session_id.1" polls again, "fake_session_id.2" saves
                            // fixed token strings and reports done with a null product id, and any
                            // other id gets no callback.
                            BuildType.devFeatures.login.debugSSO && error is SsoError.SessionNotFound -> {
                                uiHandler.postDelayed(
                                    {
                                        when (ssoSessionUid) {
                                            "fake_session_id.1" -> getSsoTokens(ssoSessionUid, onError, onNewToken)
                                            "fake_session_id.2" -> {
                                                saveToken("authToken", "refreshToken")
                                                onNewToken.done(null)
                                            }
                                        }
                                    },
                                    2000
                                )
                            }
                            else -> onError.error(error)
                        }
                    }
                }
            }
        )
        mangoAuthorizer.enqueueAction(action)
    }

    /**
     * A single Runnable on the UI handler for SSO polling; start swaps in the next block and posts
     * it, and stop clears the block and removes pending posts, so a stopped poll does nothing even
     * if it fires.
     */
    private val getSsoTokensTask = object : Runnable {
        private var block: () -> Unit = {}

        fun start(block: () -> Unit) {
            this.block = block
            uiHandler.postDelayed(this, 2.seconds.inWholeMilliseconds)
        }

        fun stop() {
            this.block = {}
            uiHandler.removeCallbacks(this)
        }

        override fun run() {
            block()
        }
    }

    private val customTabsHelper = CustomTabsHelper(useAuthTab = true)

    /**
     * False only when the server lists the HIDE_OIDC feature; a failed feature lookup leaves it
     * true.
     */
    var oidcAllowed = false // set in checkOidcAvailable()

    private var oidcPKCE: PKCE? = null
    /**
     * Both channels are created again for each attempt, because a closed channel cannot receive
     * again and cancelOidcAuthorization closes them.
     */
    private var oidcRedirectCompletion = Channel<Uri>()
    private var oidcTokenCompletion = Channel<Unit>()

    suspend fun checkOidcAvailable(): Boolean {
        val toggleName = ServerTogglesPreferences.ToggleName.USE_OIDC.value
        val toggleName2 = ServerTogglesPreferences.ToggleName.HIDE_OIDC.value
        // Any failure is logged and treated as no feature list, so oidcAllowed becomes true and
        // the method returns false.
        val features = try {
            getGlobalFeatures()
        } catch (e: Throwable) {
            Log.e("Utils.suppress", e)
            null
        }
        oidcAllowed = features?.contains(toggleName2) != true
        return features?.contains(toggleName) == true
    }

    /** @throws CancellationException если вызван cancelOidcAuthorization() */
    suspend fun authorizeByOidc(authTabLauncher: AuthTabLauncher) {
        try {
            val profile = injekt.get<Profile>()
            SentryLogin.active()?.openOidcBrowser()
            // Closes the channels of any earlier attempt, so a caller still suspended in that
            // attempt gets a CancellationException before the new channels replace them.
            cancelOidcAuthorization()
            oidcRedirectCompletion = Channel()
            oidcTokenCompletion = Channel()

            // Turns the discovery callback into a suspend call: onDone sends the config, and
            // onError closes the channel so receive throws that error.
            val config = Channel<OidcConfiguration>().also { channel ->
                val action = MangoAuthApi.DiscoverOidc(onError = { channel.close(it) }, onDone = { channel.trySend(it) })
                mangoAuthorizer.enqueueAction(action)
            }.receive()

            // The state value is 16 random bytes encoded URL-safe with no padding or line breaks,
            // giving a 22-character string that the redirect must return unchanged.
            val state = Base64.encodeToString(
                ByteArray(16).also { SecureRandom().nextBytes(it) },
                Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
            )
            val pkce = PKCE()
            // The discovered server must support this PKCE method, the "code" response type and
            // the "openid" scope; otherwise the attempt fails as NoActiveProviders.
            if (!config.challengeMethods.contains(pkce.method)
                || !config.responseTypes.contains(OIDC_RESPONSE_TYPE)
                || !config.scopes.contains(OIDC_SCOPE)) {
                throw SsoError.NoActiveProviders()
            }
            // The token endpoint is forced to https and must start with MANGO_AUTH_BASE; the rest
            // becomes the path for the token request, and if nothing was stripped the endpoint is
            // refused.
            val tokenEndpoint = config.tokenEndpoint.replace("http://", "https://")
            val tokenHost = tokenEndpoint.removePrefix(serverApi.MANGO_AUTH_BASE)
            if (tokenHost == tokenEndpoint) {
                Log.e(TAG, "Unacceptable host in ${config.tokenEndpoint}, expected ${serverApi.MANGO_AUTH_BASE}")
                throw SsoError.ForbiddenAuth(-6, "Unacceptable host")
            }
            val authUri = Uri.parse(config.authorizationEndpoint).buildUpon().apply {
                scheme("https")
                appendQueryParameter("client_id", OIDC_CLIENT_ID)
                appendQueryParameter("scope", OIDC_SCOPE)
                appendQueryParameter("prompt", OIDC_PROMPT_TYPE)
                appendQueryParameter("response_type",OIDC_RESPONSE_TYPE)
                appendQueryParameter("redirect_uri",OIDC_REDIRECT_URI)
                appendQueryParameter("code_challenge", pkce.challenge)
                appendQueryParameter("code_challenge_method", pkce.method)
                appendQueryParameter("state", state)
            }.build()
            oidcPKCE = pkce
            Log.d(TAG, "#oidc open auth page $authUri")
            // Opens the auth page, then suspends until proceedOidcAuthorization delivers the
            // redirect or cancelOidcAuthorization closes the channel.
            customTabsHelper.launchUri(authTabLauncher, authUri, OIDC_REDIRECT_URI)

            val redirectedUri = oidcRedirectCompletion.receive()
            Log.d(TAG, "#oidc redirected with $redirectedUri")
            // check redirect
            val authCode = redirectedUri.getQueryParameter("auth_code") ?: redirectedUri.getQueryParameter("code")
            val challenge = redirectedUri.getQueryParameter("code_challenge")
            if (challenge != null && challenge != pkce.challenge)
                throw SsoError.SessionNotFound(400, "bad challenge")
            if (redirectedUri.getQueryParameter("state") != state)
                throw SsoError.SessionNotFound(400, "bad state")
            if (authCode == null)
                throw SsoError.ValidationError(500, "!authCode")

            oidcPKCE = null
            // Exchanges the code for tokens with the PKCE verifier and the path taken from the
            // token endpoint; success saves the tokens and releases the wait below.
            val action = MangoAuthApi.TokenByOidcCode(
                clientId = OIDC_CLIENT_ID, deviceId =  profile.deviceId, redirectUri = OIDC_REDIRECT_URI, code = authCode, verifier = pkce.verifier,
                urlPath = tokenHost,
                onError = { oidcTokenCompletion.close(it) },
                onNewToken = { authToken, refreshToken, _ ->
                    saveToken(authToken = authToken, refreshToken)
                    oidcTokenCompletion.trySend(Unit)
                }
            )
            mangoAuthorizer.enqueueAction(action)
            // Suspends until the token request succeeds, fails with its error, or is cancelled by
            // cancelOidcAuthorization without onlyBrowser.
            oidcTokenCompletion.receive()
        } catch (e: Throwable) {
            Log.e(TAG, "#oidc auth failed $e")
            throw e
        }
    }

    fun proceedOidcAuthorization(redirectedUri: Uri) {
        // The result of trySend is ignored; with a default Channel the URI is delivered only if
        // authorizeByOidc is already suspended in receive.
        oidcRedirectCompletion.trySend(redirectedUri)
    }

    /**
     * With onlyBrowser set, only the wait for the redirect is cancelled, and a token exchange
     * already in flight can still finish.
     */
    fun cancelOidcAuthorization(onlyBrowser: Boolean = false) {
        Log.d(TAG, "#oidc cancel")
        val e = CancellationException()
        oidcRedirectCompletion.close(e)
        if (!onlyBrowser)
            oidcTokenCompletion.close(e)
    }

    /**
     * The SIP credentials are stored before they are read back as registerCredentials, so the
     * empty check below tests what was just saved.
     */
    fun register(sip: String, sipPass: String, onError: ErrorCallback, onDone: () -> Unit) {
        reset()
        authStorage.setSipCredentials(sip, sipPass)
        val credentials = authStorage.registerCredentials
        if (!credentials.hasCredentials()) {
            onError.error(EllevioApiException.BadUsernameOrPassword(3001, "empty login"))
            return
        }

        val profile = injekt.get<Profile>()
        val action = OneShotApi.Register(profile.deviceId, profile.deviceName, sip.takeIfNotEmpty())
            .onSuccess { _, pair ->
                val (account, hash) = pair?.account to pair?.hash
                // Both account and hash are required; if either is missing, the response counts as
                // malformed and nothing is stored.
                if (account === null || hash === null) {
                    onError.error(NetworkException.MalformedResponse("invalid 'data'", null))
                    return@onSuccess
                }
                injekt.get<AuthStorage>().updateEllevioAuthorization(account, hash)
                val productId = pair?.productId
                // The stored product id is replaced only by a non-empty value from the response.
                if (!productId.isNullOrEmpty())
                    profile.productId = productId
                Metrica.newProfile(
                    myProductId,
                    myAccount,
                    myAccountAbonentId,
                    settings.appSettings.toMetricaProfileSettings(config.serverToggles.sipShowTCP)
                )
                onDone()
            }.onError { _, error ->
                onError.error(error)
                // After reporting the error, the stored token is checked.
                authStorage.checkToken()
            }
        val creds = credentials
        OneShotApi.run(App.instance, javaClass.simpleName, action, null, creds)
    }

    /**
     * Always ends in onDone: a null result or any error falls back to PasswordSettings.DEFAULT,
     * and errors are only logged.
     */
    fun getPasswordSettings(productId: String, onDone: (PasswordSettings) -> Unit) {
        val action = OneShotApi.ProductIdPasswordSettings(productId)
            .onSuccess { _, passwordSettings -> onDone(passwordSettings ?: PasswordSettings.DEFAULT) }
            .onError { _, e ->
                Log.e("getPasswordSettings", e)
                onDone(PasswordSettings.DEFAULT)
            }
        OneShotApi.run(App.instance, javaClass.simpleName, action, null, AuthStorage.emptyCredentials)
    }

    /**
     * Suspends until the request ends: returns the feature names with null names dropped, returns
     * null when the response has no feature list, and throws the request error by closing the
     * channel.
     */
    suspend fun getGlobalFeatures(): List<String>? {
        val features = Channel<List<String>?>()
        val action = OneShotApi.GlobalFeatures()
            .onSuccess { _, r -> features.trySend(r?.features?.mapNotNull {feature -> feature.name}) }
            .onError { _, e ->
                Log.e("getGlobalFeatures", e)
                features.close(e)
            }
        OneShotApi.run(App.instance, javaClass.simpleName, action, null, AuthStorage.emptyCredentials)
        return features.receive()
    }

    companion object {
        /**
         * Public so the redirect can be matched outside this class; the same value goes into the
         * auth URI, the token exchange and launchUri.
         */
        const val OIDC_REDIRECT_URI = "mtalker://oidc"
        private const val OIDC_CLIENT_ID = "YOUR_OIDC_CLIENT_ID"
        private const val OIDC_RESPONSE_TYPE = "code"
        private const val OIDC_SCOPE = "openid"
        private const val OIDC_PROMPT_TYPE = "login"
    }

    /**
     * Java-style callback kept for the older flows; productId is null when the response carries
     * none, as in the OIDC path.
     */
    @Deprecated("")
    fun interface LoginDoneCallback {
        fun done(productId: String?)
    }

    @Deprecated("")
    fun interface ErrorCallback {
        fun error(error: Throwable)
    }
}
