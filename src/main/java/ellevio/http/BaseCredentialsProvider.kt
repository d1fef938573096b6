/*
 * Looks up credential strings by TokenName; getByName can throw when credentials are missing, not
 * implemented, or waiting is interrupted.
 */
package ellevio.http

import ellevio.errors.ApiException

interface BaseCredentialsProvider {
    val TAG: String
    fun hasCredentials(): Boolean

    @Throws(ApiException.NoApiCredentialsError::class, NotImplementedError::class, InterruptedException::class)
    fun getByName(name: TokenName):String

    enum class TokenName {
        AUTH,
        REFRESH,
        API,
    }
}
