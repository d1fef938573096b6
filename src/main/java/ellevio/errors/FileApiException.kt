/*
 * File API errors, with NotFound marked UnrecoverableException.
 */
package ellevio.errors

sealed class FileApiException(apiCode: Int, message: String?) : ApiException(apiCode, message) {
    class NotFound(apiCode: Int, message: String?) : FileApiException(apiCode, message), UnrecoverableException
}
