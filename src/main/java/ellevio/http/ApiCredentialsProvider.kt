/*
 * Extends credential lookup with writing auth headers into a caller-supplied mutable header map.
 */
package ellevio.http

import ellevio.errors.ApiException

interface ApiCredentialsProvider : BaseCredentialsProvider {
    @Throws(ApiException.NoApiCredentialsError::class, NotImplementedError::class, InterruptedException::class)
    fun applyAuthHeaders(headers: MutableMap<String, String>)
}
