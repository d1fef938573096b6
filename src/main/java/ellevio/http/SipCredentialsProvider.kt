/*
 * Supplies a SIP identity and password; the password getter may throw NoApiCredentialsError, and
 * getByName always throws NotImplementedError.
 */
package ellevio.http

import ellevio.errors.ApiException

interface SipCredentialsProvider : BaseCredentialsProvider {

    val sip: String
    @get:Throws(ApiException.NoApiCredentialsError::class)
    val password: String

    override fun getByName(name: BaseCredentialsProvider.TokenName): String {
        throw NotImplementedError(TAG + ".#getByName is not supported")
    }
}
