/*
 * Credentials provider that adds auth and refresh token getters, which may throw
 * InterruptedException or NoApiCredentialsError.
 */
package ellevio.http

import ellevio.errors.ApiException

interface MangoApiCredentialsProvider : ApiCredentialsProvider {
    @get:Throws(InterruptedException::class, ApiException.NoApiCredentialsError::class)
    val authToken: String

    @get:Throws(InterruptedException::class, ApiException.NoApiCredentialsError::class)
    val refreshToken: String
}
