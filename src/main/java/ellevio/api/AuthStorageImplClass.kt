/*
 * Keeps the sign-in state in the private SharedPreferences file "Auth" and exposes it through
 * several credential providers. The providers read the preferences on every call, so a write made
 * by any update method is seen by all of them at once. Writes that touch the account or the SIP
 * pair also call publishAccount, which keeps the top-level account values in step with the stored
 * ones. Token refresh, web tickets and device removal go through a token API object that is
 * created lazily. deauthorize wipes the file, publishes the now empty values and tells listeners
 * which account was signed in.
 */
package ellevio.api

import android.content.Context
import android.net.Uri
import android.util.Base64
import android.webkit.CookieManager

import ellevio.classes.Listeners
import ellevio.errors.ApiException
import ellevio.http.ApiCredentialsProvider
import ellevio.http.BaseCredentialsProvider
import ellevio.http.EndpointCredentialsProvider
import ellevio.http.MangoApiCredentialsProvider
import ellevio.http.SipCredentialsProvider
import ellevio.mango.Auth.MangoTokenApi
import ellevio.messenger.AuthStorage
import ellevio.messenger.abonentIdFromAccount
import ellevio.serverApi
import ellevio.singletons.Log

/**
 * Учётные данные на устройстве: аккаунт мессенджера и его токен, токены авторизации, SIP-аккаунт,
 * ключ API звонков и ссылка SSO. Всё хранится в SharedPreferences и переживает перезапуск.
 */
class AuthStorageImpl(private val context: Context) : AuthStorage {

    companion object {
        private val TAG = AuthStorageImpl::class.java.simpleName
        private const val PREFERENCES = "Auth"
        private const val ACCOUNT = "account"
        private const val API_TOKEN = "apiToken"
        private const val AUTH_TOKEN = "authToken"
        private const val REFRESH_TOKEN = "refreshToken"
        private const val SIP_ACCOUNT = "sipAccount"
        private const val SIP_PASSWORD = "sipPassword"
        private const val CALLS_API_KEY = "callsApiKey"
        private const val SSO_URL = "ssoUrl"
    }

    private val prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    private val listeners = Listeners<AuthStorage.Listener>()
    /**
     * Created on first use, so the token API object is only built once a refresh, ticket, check or
     * device removal is needed.
     */
    private val tokenApi by lazy { MangoTokenApi() }

    /**
     * A missing key reads as "", so absent and empty mean the same thing, and every presence check
     * below tests isNotEmpty.
     */
    private fun read(key: String): String = prefs.getString(key, null).orEmpty()
    private fun write(vararg values: Pair<String, String?>) {
        // A null value removes its key instead of storing it. All pairs go through one editor.
        // apply() makes them visible in memory at once and writes the file in the background.
        prefs.edit().apply { values.forEach { (k, v) -> if (v == null) remove(k) else putString(k, v) } }.apply()
    }

    init {
        // Publishing at construction makes the top-level values match what an earlier session
        // stored.
        publishAccount()
    }

    // The top-level myAccount, mySipAccount and friends follow what is stored here
    private fun publishAccount() {
        val account = read(ACCOUNT)
        myAccountValue = account
        // When no id can be taken from the account (for example after deauthorize), 0 is
        // published.
        myAccountAbonentIdValue = account.abonentIdFromAccount ?: 0L
        val sip = read(SIP_ACCOUNT)
        mySipAccountValue = sip
        // The domain is the text after the first '@': "user@host" gives "host". A SIP account
        // without '@' gives "".
        mySipDomainValue = sip.substringAfter('@', "")
    }

    override val myAccount: String? get() = read(ACCOUNT).takeIf { it.isNotEmpty() }

    /**
     * Both the account and its API token are needed; either one alone counts as signed out.
     */
    override val isAuthorized: Boolean get() = read(ACCOUNT).isNotEmpty() && read(API_TOKEN).isNotEmpty()

    /**
     * The product UUID is the last path segment of the SSO link the app was opened with; empty
     * when there is none.
     */
    override val ssoProductUUID: String
        get() = read(SSO_URL).takeIf { it.isNotEmpty() }?.let { Uri.parse(it).lastPathSegment }.orEmpty()

    override fun setSsoUrl(url: String) = write(SSO_URL to url)

    // The messenger account and its token go as Basic authorization.
    override val ellevioCredentials: ApiCredentialsProvider = object : ApiCredentialsProvider {
        override val TAG = "EllevioCredentials"

        override fun hasCredentials() = isAuthorized

        override fun getByName(name: BaseCredentialsProvider.TokenName): String = when (name) {
            // Only the API token is answered here. Every other token name is delegated to the
            // token provider below, and an empty API token throws.
            BaseCredentialsProvider.TokenName.API -> read(API_TOKEN).ifEmpty { throw ApiException.NoApiCredentialsError() }
            else -> mangoCredentials.getByName(name)
        }

        override fun applyAuthHeaders(headers: MutableMap<String, String>) {
            val account = read(ACCOUNT)
            val token = read(API_TOKEN)
            if (account.isEmpty() || token.isEmpty()) throw ApiException.NoApiCredentialsError()
            // The flag picks the header. The token is sent either alone under the X-auth header
            // name or together with the account as Basic authorization.
            if (AuthStorage.ENABLE_ELLEVIO_XAUTH_TOKEN) {
                headers[AuthStorage.XAUTH_HEADER_NAME] = token
            } else {
                headers["Authorization"] = basic(account, token)
            }
        }
    }

    /**
     * Statistics requests use the very same provider object as the messenger requests.
     */
    override val statisticsCredentials: ApiCredentialsProvider get() = ellevioCredentials

    override val talkOrAnonymousCredentials: ApiCredentialsProvider
        get() = if (isAuthorized) ellevioCredentials else AuthStorage.emptyCredentials

    // Authorization tokens go into the auth_token and refresh_token parameters of each request;
    // the auth token also goes as "Authorization: Bearer <token>" (the video-conference calls have no such parameters).
    override val mangoCredentials: ApiCredentialsProvider = object : MangoApiCredentialsProvider {
        override val TAG = "MangoCredentials"

        override val authToken: String get() = read(AUTH_TOKEN).ifEmpty { throw ApiException.NoApiCredentialsError() }
        override val refreshToken: String get() = read(REFRESH_TOKEN).ifEmpty { throw ApiException.NoApiCredentialsError() }

        // Only the auth token is checked, but the authToken and refreshToken getters each throw
        // when their own value is empty.
        override fun hasCredentials() = read(AUTH_TOKEN).isNotEmpty()

        override fun getByName(name: BaseCredentialsProvider.TokenName): String = when (name) {
            BaseCredentialsProvider.TokenName.AUTH -> authToken
            BaseCredentialsProvider.TokenName.REFRESH -> refreshToken
            // For this provider the API token name resolves to the calls API key.
            BaseCredentialsProvider.TokenName.API -> read(CALLS_API_KEY).ifEmpty { throw ApiException.NoApiCredentialsError() }
        }

        // The authToken getter throws before the map is changed when no token is stored, so no
        // empty Bearer header is ever set.
        override fun applyAuthHeaders(headers: MutableMap<String, String>) = headers.set("Authorization", "Bearer $authToken")
    }

    override val callsApiCredentials: EndpointCredentialsProvider = object : EndpointCredentialsProvider {
        override val TAG = "CallsApiCredentials"

        // The key is read through the same preference that updateCallsApiKey writes.
        override fun hasCredentials() = read(CALLS_API_KEY).isNotEmpty()

        override fun getByName(name: BaseCredentialsProvider.TokenName): String = when (name) {
            BaseCredentialsProvider.TokenName.API -> read(CALLS_API_KEY).ifEmpty { throw ApiException.NoApiCredentialsError() }
            else -> mangoCredentials.getByName(name)
        }
    }

    override val sipCredentials: SipCredentialsProvider = object : SipCredentialsProvider {
        override val TAG = "SipCredentials"
        // The SIP getters return "" when nothing is stored instead of throwing.
        override val sip: String get() = read(SIP_ACCOUNT)
        override val password: String get() = read(SIP_PASSWORD)

        override fun hasCredentials() = read(SIP_ACCOUNT).isNotEmpty()
    }

    // /register signs in with the SIP account and its password.
    override val registerCredentials: ApiCredentialsProvider = object : ApiCredentialsProvider {
        override val TAG = "RegisterCredentials"

        // The placeholder account written by makeSipAnonymous counts as no credentials here, so
        // /register is not signed with it.
        override fun hasCredentials() = read(SIP_ACCOUNT).isNotEmpty() && read(SIP_ACCOUNT) != AuthStorage.NO_SIP_ACCOUNT

        override fun getByName(name: BaseCredentialsProvider.TokenName): String = mangoCredentials.getByName(name)

        override fun applyAuthHeaders(headers: MutableMap<String, String>) {
            if (!hasCredentials()) throw ApiException.NoApiCredentialsError()
            // The header is built from the stored SIP account and password, both read again after
            // the check.
            headers["Authorization"] = basic(read(SIP_ACCOUNT), read(SIP_PASSWORD))
        }
    }

    /**
     * NO_WRAP keeps the value on one header line. For login "a" and password "b" the header is
     * "Basic YTpi".
     */
    private fun basic(login: String, password: String) =
        "Basic " + Base64.encodeToString("$login:$password".toByteArray(), Base64.NO_WRAP)

    override fun updateEllevioAuthorization(account: String, apiToken: String) {
        Log.i(TAG, "#updateEllevioAuthorization $account")
        // The account and its token are written in one edit, so they change together.
        write(ACCOUNT to account, API_TOKEN to apiToken)
        publishAccount()
    }

    override fun updateMangoCredentials(authToken: String, refreshToken: String) {
        // publishAccount is not called because none of the top-level values depend on these
        // tokens.
        write(AUTH_TOKEN to authToken, REFRESH_TOKEN to refreshToken)
    }

    override fun updateCallsApiKey(value: String) = write(CALLS_API_KEY to value)

    override fun setSipCredentials(sipAccount: String, sipPassword: String) {
        write(SIP_ACCOUNT to sipAccount, SIP_PASSWORD to sipPassword)
        publishAccount()
    }

    /**
     * The placeholder pair is stored like a real one, so sipCredentials still reports an account
     * while registerCredentials reports none.
     */
    override fun makeSipAnonymous() = setSipCredentials(AuthStorage.NO_SIP_ACCOUNT, AuthStorage.NO_SIP_PASSWORD)

    override fun getWebTicket(callback: (url: String, ticket: String, e: Throwable?) -> Unit) {
        val url = serverApi.MANGO_LK
        // Both tokens are read now, before the asynchronous call starts.
        tokenApi.getWebTicket(read(AUTH_TOKEN), read(REFRESH_TOKEN)) { ticket, error ->
            callback(url, ticket.orEmpty(), error ?: if (ticket == null) ApiException.NoApiCredentialsError() else null)
        }
    }

    override fun checkToken() {
        // The check is skipped when no auth token is stored.
        read(AUTH_TOKEN).takeIf { it.isNotEmpty() }?.let { tokenApi.checkToken(it) }
    }

    /**
     * The expired token is refreshed once; the newer pair is stored. A token other than the
     * stored one was already replaced, so nothing is done for it.
     */
    override fun invalidateMangoToken(url: String, invalidAuthToken: String, e: Throwable) {
        Log.w(TAG, "#invalidateMangoToken $url: $e")
        // An empty invalidAuthToken always leads to a refresh. If "B" is stored and "A" is
        // reported as invalid, the method returns because "A" was already replaced.
        if (invalidAuthToken.isNotEmpty() && invalidAuthToken != read(AUTH_TOKEN)) return
        tokenApi.refresh(read(AUTH_TOKEN), read(REFRESH_TOKEN)) { authToken, refreshToken, error ->
            if (error == null && authToken != null && refreshToken != null) {
                // Only a complete new pair is stored. On failure the old tokens stay in place and
                // the error is only logged.
                updateMangoCredentials(authToken, refreshToken)
            } else {
                Log.e(TAG, "#invalidateMangoToken refresh failed: $error")
            }
        }
    }

    override fun deauthorizeDevice() {
        // The auth token is read before deauthorize clears it. The local sign-out goes ahead at
        // once, without waiting for the removal result.
        tokenApi.removeDevice(read(AUTH_TOKEN)) { error ->
            error?.let { Log.w(TAG, "#deauthorizeDevice: $it") }
        }
        deauthorize(true)
    }

    /**
     * Drops every stored credential; listeners hear the account that was signed in.
     */
    override fun deauthorize(byUser: Boolean) {
        // The account is captured before the wipe, because the listeners are given the account
        // that was signed in.
        val account = myAccount
        Log.i(TAG, "#deauthorize byUser: $byUser, account: $account")
        // clear() drops every key in the file, including the SSO link and the calls API key.
        prefs.edit().clear().apply()
        publishAccount()
        listeners.notify { onProfileDeauthorized(byUser, account) }
    }

    override fun resetCookies() {
        // With a null callback the removal is not waited on.
        CookieManager.getInstance().removeAllCookies(null)
    }

    override fun addListener(listener: AuthStorage.Listener) = listeners.addListener(listener)

    override fun removeListener(listener: AuthStorage.Listener) = listeners.removeListener(listener)
}
