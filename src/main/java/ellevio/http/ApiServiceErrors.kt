/*
 * Turns HTTP statuses and thrown exceptions into this API's error types, for subclasses that
 * supply the SUCCESS code. toApiError picks a type from the status code alone, and fromHttpError
 * rewrites low-level exceptions. Both return the error instead of throwing it, so callers decide
 * when to throw.
 */
package ellevio.http

import java.io.FileNotFoundException
import java.io.InterruptedIOException
import kotlinx.serialization.SerializationException

abstract class ApiServiceErrors : HttpErrors() {

	sealed class ApiServiceError(message: String? = null) : Exception(message)
	
	@Suppress("ClassName")
	class MissingRequiredParam: UnrecoverableError()
	class ParamValidationError(val code: Int, val responseText: String): UnrecoverableError(responseText)
	/**
	 * Of the two types toApiError returns, only this one is not an UnrecoverableError.
	 */
	class UnknownServerError(val code: Int, val responseText: String): ApiServiceError(responseText)
	class UnknownFatalServerError(val code: Int, val responseText: String): UnrecoverableError(responseText)
	class SerializationError(message: String?): UnrecoverableError(message)
	class MalformedResponse(val responseText: String, message: String?): UnrecoverableError(message)

	/** Response code for successful request */
	abstract val SUCCESS: Int
	
	/**
	 * Map HTTP response result (http status code and response text) to an api specific error.
	 * Returned object can be thrown then.
	 */
	open fun toApiError(apiResult: Int, httpStatus: Int, responseText: String?): Throwable {
		// 503 is checked first and gives the non-fatal UnknownServerError. A null body becomes an
		// empty string.
		return if (httpStatus == 503) {
			UnknownServerError(httpStatus, responseText ?: "")
		} else {
			// Client errors other than 408 and 429, plus 501 and 505, are fatal. For example, 404
			// gives UnknownFatalServerError, while 408, 429 or 500 fall through to
			// UnknownServerError.
			if (httpStatus in 400..499 && httpStatus != 408 && httpStatus != 429
				|| httpStatus == 505
				|| httpStatus == 501) {
				UnknownFatalServerError(httpStatus, responseText ?: "")
			} else UnknownServerError(httpStatus, responseText ?: "")
		}
	}
	
	
	/** Map any unrecognised exception to HttpError or a more specific subtype */
	open fun fromHttpError(error_: Throwable): Throwable {
		var error = error_
		
		// FileNotFoundException becomes a 400 ParamValidationError, OutOfMemoryError becomes
		// OutOfMemory, and InterruptedIOException becomes Timeout. Cancelled and unlisted
		// throwables pass through unchanged.
		error = when (error) {
			is FileNotFoundException ->
				ParamValidationError(400, error.toString())
			is NullPointerException ->
				MalformedResponse(error.toString(), error.message)
			is RuntimeException ->
				MalformedResponse(error.toString(), error.message)
			is OutOfMemoryError -> OutOfMemory()
			is Cancelled        -> error
			is InterruptedIOException -> Timeout()
			is SerializationException -> SerializationError(error.message)
			else                -> error
		}
		
		return error
	}
}
