/*
 * Holds the shared HTTP error types. OutOfMemory and BadGateway extend UnrecoverableError, and
 * Timeout and InternetUnavailable extend NetworkFailure.
 */
package ellevio.http

import java.io.IOException

abstract class HttpErrors {
	/**
	 * Ошибки класса UnrecoverableError не нужно ретраить.
	 */
	abstract class UnrecoverableError(message: String? = null): Exception(message)
	class OutOfMemory: UnrecoverableError()
	
	open class NetworkFailure(message: String? = null): Exception(message)
	class Timeout: NetworkFailure()
	class InternetUnavailable: NetworkFailure()
	/**
	 * Extends IOException, so handlers for IOException also catch a cancelled call.
	 */
	class Cancelled: IOException("Canceled")
	class RequestCallDuplicateException : IllegalStateException("can't create second call for this request")
	
	@Suppress("unused")
	class BadGateway(message: String): UnrecoverableError(message)
}
