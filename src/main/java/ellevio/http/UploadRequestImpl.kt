/*
 * Declares an upload request that adds nothing of its own, passing the client, endpoint, result
 * builder and callbacks straight to PostRequestImpl, so it behaves exactly as that request.
 */
package ellevio.http

import java.io.InvalidClassException
import ellevio.errors.ApiException

open class UploadRequestImpl<T : Any> @Throws(
    InvalidClassException::class,
    InterruptedException::class,
    ApiException.NoApiCredentialsError::class
) constructor(
    apiClient: ApiService,
    endpoint: ApiEndpoint,
    endpointResultBuilder: ((ApiEndpoint, HttpRequest, HttpResponse) -> T),
    onSucceed: (ApiEndpoint, HttpRequest, HttpResponse, T) -> Unit,
    onFail: (ApiEndpoint, HttpRequest, HttpResponse?, Throwable) -> Unit
) : PostRequestImpl<T>(
    apiClient, endpoint, endpointResultBuilder, onSucceed,
    onFail
) {

}
