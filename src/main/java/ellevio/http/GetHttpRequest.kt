/*
 * An HTTP request carrying optional query parameters as string pairs.
 */
package ellevio.http

interface GetHttpRequest : HttpRequest {

    val queryParameters: Map<String, String>?
}
