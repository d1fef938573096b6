/*
 * HTTP verbs that a request declares through HttpRequest.method.
 */
package ellevio.http

enum class HttpRequestMethod {
    GET,
    POST,
    HEAD
}
