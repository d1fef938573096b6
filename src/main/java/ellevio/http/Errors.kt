/*
 * Two helpers that throw MalformedResponse with the response as text, usable as Nothing-typed
 * expressions.
 */
package ellevio.http

/**
 * Кидает ошибку, если ответ сервера не соответствует ожидаемой схеме.
 */
internal inline fun <reified T: Any> malformed(responseValue: Any?): Nothing {
	// A null response becomes empty text, and reified T supplies the class name.
	val responseText = responseValue?.toString().orEmpty()
	throw ApiServiceErrors.MalformedResponse(responseText, message = "Ответ сервера не соответствует схеме ${T::class.java.simpleName}")
}

internal fun malformed(responseBody: String?, message: String?): Nothing {
	throw ApiServiceErrors.MalformedResponse(responseBody.orEmpty(), message)
}
