/*
 * Hook that lets an endpoint add entries to an outgoing header map.
 */
package ellevio.http

interface ApiEndpointExtraHeaders {
    fun getHeaders(headers: MutableMap<String, String>)
}
