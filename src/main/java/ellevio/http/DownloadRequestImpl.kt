/*
 * A POST request variant that streams the response body into an OutputStream chosen by the
 * subclass.
 */
package ellevio.http

import java.io.InputStream
import java.io.InvalidClassException
import java.io.OutputStream
import okio.buffer
import okio.sink
import okio.source
import ellevio.errors.ApiException

internal abstract class DownloadRequestImpl<T : Any> @Throws(InvalidClassException::class, InterruptedException::class, ApiException.NoApiCredentialsError::class) constructor(
                                              apiClient: ApiService,
                                              endpoint: ApiEndpoint,
                                              endpointResultBuilder: (ApiEndpoint, HttpRequest, HttpResponse) -> T,
                                              onSucceed: (ApiEndpoint, HttpRequest, HttpResponse, T) -> Unit,
                                              onFail: (ApiEndpoint, HttpRequest, HttpResponse?, Throwable) -> Unit
) : PostRequestImpl<T>(apiClient, endpoint, endpointResultBuilder, onSucceed, onFail) {
    /**
     * When null, the callback writes nothing and the response stream is left unread here.
     */
    abstract val outputStream: OutputStream?

    override val responseStreamCallback: ((HttpRequest, HttpResponse, InputStream) -> Unit) = { httpRequest, _, inputStream ->
        require(httpRequest == this)
        outputStream?.also { outputStream -> outputStream.use {
            // Output goes through a buffered okio sink that is flushed before use closes the
            // stream, so no buffered bytes are lost; writeAll reads the input to its end.
            val sink = it.sink().buffer()
            sink.writeAll(inputStream.source())
            sink.flush()
        } }
    }
}
