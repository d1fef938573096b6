/*
 * Request yielding its own endpoint as result, ignoring success and failure.
 */
package ellevio.http

class EmptyRequest(apiService: ApiService, endpoint: ApiEndpoint) : ApiRequestImpl<ApiEndpoint>(
        apiService,
        endpoint,
        { _, _, _ -> endpoint },
        { _, _, _, _ -> },
        { _, _, _, _ -> }
)
