/*
 * Helpers for building error text and for raising malformed-response errors.
 */
@file:JvmName("ExceptionProviderKt")

package ellevio.errors

internal fun Throwable.asMessage() = this.message ?: this.toString()

/**
 * Returns Nothing, so it fits after ?: in parsing code; the message names T's simple class name.
 */
inline fun <reified T : Any> malformed(responseBody: String?): Nothing {
    throw NetworkException.MalformedResponse("Ответ сервера не соответствует схеме ${T::class.java.simpleName}", responseBody)
}

fun malformed(responseBody: String?, message: String): Nothing {
    throw NetworkException.MalformedResponse(message, responseBody)
}
