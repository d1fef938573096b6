/*
 * Integer HTTP status codes as compile-time constants, so callers can tell responses apart by
 * name, for example 401 Unauthorized from 403 Forbidden, including in when branches.
 */
package ellevio.errors

/**
 * HTTP status codes that the exception providers tell apart.
 */
object HttpStatusCode {
    const val OK = 200
    const val Unauthorized = 401
    const val Forbidden = 403
    const val NotFound = 404
    const val RequestTimeout = 408
    const val RequestedRangeNotSatisfiable = 416
    const val TooManyRequests = 429
    const val InternalServerError = 500
    const val NotImplemented = 501
    const val BadGateway = 502
    const val ServiceUnavailable = 503
    const val GatewayTimeout = 504
    const val HttpVersionNotSupported = 505
}
