/*
 * Whether a response is delivered as a string or as a stream.
 */
package ellevio.http

enum class HttpResponseType {
    STRING,
    STREAM
}
