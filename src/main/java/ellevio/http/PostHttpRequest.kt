package ellevio.http

import okhttp3.RequestBody

/**
 * Запрос с телом и параметрами запроса.
 *  @see HttpRequest
 */
interface PostHttpRequest : HttpRequest {

    /**
     * Both are nullable, so a request may omit either.
     */
    val queryParameters: Map<String, String>?
    val body: RequestBody?
}
