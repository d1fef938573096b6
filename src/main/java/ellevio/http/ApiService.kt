/*
 * Gives each API service its credentials, serializer and error provider, plus the header hook that
 * ApiRequestImpl.getHeaders calls last.
 */
package ellevio.http

import ellevio.serialization.xson.Serializer
import ellevio.errors.ApiException
import ellevio.errors.ExceptionProvider

interface ApiService {
    val credentialsProvider: ApiCredentialsProvider
    val serializer: Serializer
    val errors: ExceptionProvider

    @Throws(InterruptedException::class, ApiException.NoApiCredentialsError::class)
    fun getHeaders(endpoint: ApiEndpoint, headers: MutableMap<String, String>)
}
