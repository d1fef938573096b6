/*
 * Contract for sending and cancelling HttpRequest objects and reporting security.
 */
package ellevio.http

interface HttpClient {
    fun enqueue(request: HttpRequest)
    fun cancel(request: HttpRequest)

    val secure: Boolean
}
