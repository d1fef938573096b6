/*
 * Turns failures into the app's AppException types: subclasses set the success codes, check a
 * response with its API status, and read a retry delay or message from the body. fromSystem maps
 * raw JVM and I/O throwables into typed app errors.
 */
package ellevio.errors

import java.io.FileNotFoundException
import java.io.InterruptedIOException
import java.net.SocketException
import java.net.UnknownHostException

sealed class ExceptionProvider {
    abstract val successHttpStatus: Int
    abstract val successApiStatusCode: Int

    abstract fun check(httpStatus: Int, responseBody: String, apiStatusCode: Int?, apiStatus: String?)

    abstract fun getDelayMS(httpStatus: Int, responseBody: String): Long?

    abstract fun getMessage(responseBody: String): String?

    fun fromSystem(error: Throwable): AppException? {
        // Branch order matters: NullPointerException and IllegalArgumentException must come before
        // the RuntimeException catch-all, and a SocketTimeoutException matches
        // InterruptedIOException and so becomes Timeout. Any other IOException returns null.
        return when (error) {
            is AppException -> error
            is FileNotFoundException -> ApiException.ParamValidationError(400, error.asMessage())
            is NullPointerException -> NetworkException.MalformedResponse(error.asMessage(), null)
            is OutOfMemoryError -> AppException.OutOfMemory(error.message)
            is InterruptedIOException -> NetworkException.Timeout(error.asMessage())
            is SocketException -> NetworkException.Socket(error.asMessage())
            is UnknownHostException -> NetworkException.InternetUnavailable()
            is IllegalArgumentException -> AppException.IllegalArgument(error.asMessage())
            is RuntimeException -> NetworkException.MalformedResponse(error.asMessage(), null)
            else -> null
        }
    }
}
