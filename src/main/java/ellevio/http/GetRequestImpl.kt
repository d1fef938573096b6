/*
 * Describes a GET or HEAD endpoint call: it passes its callbacks to ApiRequestImpl, checks at
 * construction that the endpoint fits, and exposes the endpoint parameters as URL query pairs.
 */
package ellevio.http

import kotlinx.serialization.Serializable
import ellevio.singletons.Log
import ellevio.utils.getCurrentStackTrace

open class GetRequestImpl<T>(
    apiService: ApiService,
    endpoint: ApiEndpoint,
    endpointResultBuilder: (ApiEndpoint, HttpRequest, HttpResponse) -> T,
    onSucceed: (ApiEndpoint, HttpRequest, HttpResponse, T) -> Unit,
    onFail: (ApiEndpoint, HttpRequest, HttpResponse?, Throwable) -> Unit,
) : ApiRequestImpl<T>(apiService, endpoint, endpointResultBuilder, onSucceed, onFail), GetHttpRequest {

    init {
        require(endpoint.method == HttpRequestMethod.GET || endpoint.method == HttpRequestMethod.HEAD) { "GetRequestImpl endpoint.method" }
        if (endpoint.requestFormat() != ApiEndpoint.RequestFormat.URL_QUERY && endpoint.parameters != null) {
            Log.wtf("check", "requestFormat != URL_QUERY" + "\n" + getCurrentStackTrace())
        }

        // Construction fails only when a savable QueueEndpoint's class lacks the Serializable
        // annotation.
        require(endpoint::class.java.isAnnotationPresent(Serializable::class.java) || (endpoint !is QueueEndpoint || !endpoint.canSave))
    }

    /**
     * Computed once at construction; null parameters give an empty map.
     */
    override val queryParameters: Map<String, String> = endpoint.parameters?.asUrlQueryParameters() ?: emptyMap()
}
