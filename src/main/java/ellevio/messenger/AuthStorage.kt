/*
 * Declares the holder of the app's credentials for each backend, including API, statistics, SIP,
 * calls API and registration. It has operations to check, refresh, invalidate or replace tokens
 * and to deauthorize the account or the device. Listeners are told when the profile is
 * deauthorized, whether by the user or not.
 */
package ellevio.messenger

import ellevio.http.ApiCredentialsProvider
import ellevio.http.BaseCredentialsProvider
import ellevio.http.EndpointCredentialsProvider
import ellevio.http.SipCredentialsProvider

interface AuthStorage {
    val ssoProductUUID: String
    val ellevioCredentials: ApiCredentialsProvider
    val statisticsCredentials: ApiCredentialsProvider
    val talkOrAnonymousCredentials: ApiCredentialsProvider

    fun getWebTicket(callback: (url: String, ticket: String, e: Throwable?) -> Unit)

    // checks validity of auth token
    fun checkToken()

    // removes ellevio account and it's data from device
    fun deauthorize(byUser: Boolean)

    // removes device from ellevio account
    fun deauthorizeDevice()

    fun updateEllevioAuthorization(account: String, apiToken: String)

    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)
    fun invalidateMangoToken(url: String, invalidAuthToken: String, e: Throwable)

    fun resetCookies()

    fun updateCallsApiKey(value: String)

    /**
     * Sets Server url
     */
    fun setSsoUrl(url: String)

    fun updateMangoCredentials(authToken: String, refreshToken: String)

    interface Listener {
        // myAccount is nullable, so a listener must handle the case where no account is known.
        fun onProfileDeauthorized(byUser: Boolean, myAccount: String?)
    }

    val sipCredentials: SipCredentialsProvider
    val callsApiCredentials: EndpointCredentialsProvider
    val mangoCredentials: ApiCredentialsProvider
    val registerCredentials: ApiCredentialsProvider
    val myAccount: String?
    val vkVideoCredentials: ApiCredentialsProvider get() = mangoCredentials
    val trueconfWebApiCredentials: ApiCredentialsProvider get() = mangoCredentials
    val isAuthorized: Boolean

    /**
     * Switches to anonymous sip credentials
     */
    fun makeSipAnonymous()

    fun setSipCredentials(sipAccount: String, sipPassword: String)

    companion object {

        const val NO_SIP_ACCOUNT = "nosip"
        const val NO_SIP_PASSWORD = ""

        const val TOKEN_REFRESH_ATTEMPTS_LIMIT = 2

        // These are compile-time switches: the ellevio token is on, and X-AUTH-TOKEN header auth
        // is off.
        const val ENABLE_ELLEVIO_TOKEN = true
        const val ENABLE_ELLEVIO_XAUTH_TOKEN = false

        const val XAUTH_HEADER_NAME = "X-AUTH-TOKEN"

        // A provider that adds no headers and returns an empty string for every token name, yet
        // its hasCredentials returns true, so checking hasCredentials alone does not tell it apart
        // from a provider with real tokens.
        val emptyCredentials = object : ApiCredentialsProvider {
            override val TAG: String
                get() = ""

            override fun getByName(name: BaseCredentialsProvider.TokenName): String {
                return ""
            }

            override fun applyAuthHeaders(headers: MutableMap<String, String>) = Unit

            override fun hasCredentials(): Boolean = true
        }
    }
}
