/*
 * Turns an HTTP response into a thrown exception, or into nothing when it succeeded. `check` looks
 * first at the vendor status code inside the body. Code 5003 is parsed as an external-service
 * error, and a "MANGO_AUTH" provider is handed to `AuthExceptionProvider`. Any other non-200 code
 * goes to the subclass's `fromApi`. Only when that yields no exception does the HTTP status go
 * through `fromHttp`. `getMessage` and `getDelayMS` parse the same `{"status", "data": {...}}`
 * body shape to build readable text and retry delays.
 */
package ellevio.errors

import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.random.Random
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import ellevio.config.BuildType
import ellevio.serialization.convertToModel
import ellevio.serialization.get
import ellevio.serialization.serializer
import ellevio.singletons.Log
import ellevio.utils.getNameTag

abstract class EllevioExceptionProvider : ExceptionProvider(){
    override val successApiStatusCode: Int
        get() = 200
    override val successHttpStatus: Int
        get() = 200

    @Serializable
    private class ErrorBody(val data: ErrorData)

    @Serializable
    private class ErrorData(val result: Int, val provider: String?, val info: String?)

    /**
     * Error example
     * http status: 200
     * {"status":"fail","data":{"result":3001,"error":"You are not authorized"}}
     */
    @Throws(ApiException::class, NetworkException::class, AppException::class, ExternalServiceException::class)
    override fun check(httpStatus: Int, responseBody: String, apiStatusCode: Int?, apiStatus: String?) {
        /**
         * The vendor branch runs only for a non-null code other than 200. If it yields null, for
         * example when `fromApi` returns null, the elvis below still falls back to the HTTP
         * status.
         */
        val appException = when {
            // vendor error
            apiStatusCode != null && apiStatusCode != successApiStatusCode -> when (apiStatusCode) {
                // error from external service
                5003 -> {
                    // Decoding happens outside the try, so a body that does not match `ErrorBody`
                    // throws from here rather than being wrapped.
                    val errorBody: ErrorBody = responseBody.convertToModel()
                    if (errorBody.data.provider == "MANGO_AUTH") {
                        try {
                            // Any exception thrown by the auth checker is remapped into an
                            // `ExternalServiceException`. If it returns normally, control drops to
                            // the generic `Unknown` below.
                            AuthExceptionProvider.check(
                                httpStatus, responseBody,
                                errorBody.data.result, errorBody.data.info
                            )
                        } catch (e: MangoApiException.TokenExpired) {
                            throw ExternalServiceException.TokenExpired(e.apiCode, e.message)
                        } catch (e: ApiException) {
                            throw ExternalServiceException.Unknown(e.apiCode, e.message)
                        } catch (e: Throwable) {
                            // Non-API failures lose their own code and message and report the
                            // provider's result and info instead.
                            throw ExternalServiceException.Unknown(
                                errorBody.data.result,
                                "${errorBody.data.provider}: ${errorBody.data.info}"
                            )
                        }
                    }

                    ExternalServiceException.Unknown(
                        errorBody.data.result,
                        "${errorBody.data.provider}: ${errorBody.data.info}"
                    )
                }

                // Handled exactly like the fallback branch.
                5001 -> fromApi(apiStatusCode, apiStatus)

                // vendor common error
                else -> fromApi(apiStatusCode, apiStatus)
            }
            // common http error
            else -> null
        } ?: (if (httpStatus != successHttpStatus) fromHttp(httpStatus, responseBody) else null)

        if (appException != null) {
            throw appException
        }
    }

    protected abstract fun fromApi(apiStatusCode: Int, apiStatus: String?): AppException?

    private fun fromHttp(httpStatus: Int, responseBody: String): AppException =
        when (httpStatus) {
            // network
            504, 408 -> NetworkException.Timeout(getMessage(responseBody))
            404 -> NetworkException.NotFound()
            // The code 429 gets `getDelayMS`'s own 5000 ms default, so the elvis 5000 only repeats
            // that value.
            429 -> NetworkException.TooManyRequests(getDelayMS(httpStatus, responseBody) ?: 5000, getMessage(responseBody))
            502 -> NetworkException.BadGateway()
            416 -> NetworkException.RangeNotSatisfiable(getMessage(responseBody))
            // service
            503 -> {
                val delay = getDelayMS(httpStatus, responseBody)
                // Because `getDelayMS` supplies a 5000 ms default for 503, a 503 with an
                // unparsable body still becomes `TooManyRequests(5000, …)`.
                delay?.let { NetworkException.TooManyRequests(it, getMessage(responseBody)) } ?: ApiException.UnknownServerError(httpStatus, getMessage(responseBody))
            }
            // fatal
            500, 501, 505 -> ApiException.UnknownFatalServerError(httpStatus, getMessage(responseBody))
            // fatal fallback
            in 400..499 -> ApiException.UnknownFatalServerError(httpStatus, getMessage(responseBody))
            // fallback
            else -> ApiException.UnknownServerError(httpStatus, getMessage(responseBody))
        }

    /**
     * Builds a loggable message from the body, or returns the raw body when nothing usable is
     * found or parsing throws. For example, `{"status":"fail","data":{"result":3001,"error":"You
     * are not authorized"}}` gives "[3001] You are not authorized". When only one part is present,
     * the other prints as "null", as in "[3001] null".
     */
    override fun getMessage(responseBody: String): String =
        try {
            if (responseBody.isNotEmpty()) {
                val body = serializer.parseToJsonElement(responseBody)
                with(body.jsonObject["data"]?.jsonObject) {
                    val code = this?.get("result")?.jsonPrimitive?.longOrNull
                    // non-primitive values are shown as their JSON text
                    val message = this?.get("info")?.let {
                        when (it) {
                            is JsonNull -> null
                            is JsonPrimitive -> it.content
                            else -> it.toString()
                        }
                    } ?: this?.get("error")?.let {
                        when (it) {
                            is JsonNull -> null
                            is JsonPrimitive -> it.content
                            else -> it.toString()
                        }
                    }
                    if (message != null || code != null) {
                        return "[$code] $message"
                    }
                }
                // Used only when "data" has neither a code nor a message. With the sample body
                // this yields "fail".
                body["status"]?.let {
                    when (it) {
                        is JsonNull -> null
                        is JsonPrimitive -> it.content
                        else -> it.toString()
                    }
                }
            } else {
                null
            }
        } catch (e: Exception) {
            Log.w(String::class.java.name, e)
            BuildType.devFeatures.logs.showValidationExceptions
            null
        } ?: responseBody

    /**
     * Returns the server-suggested retry delay in milliseconds, or a 5000 ms default for 429 and
     * 503 and null for every other status.
     */
    override fun getDelayMS(httpStatus: Int, responseBody: String): Long? {
        val defaultDelay = if (arrayOf(429, 503).contains(httpStatus)) 5000L else null

        try {
            if (responseBody.isNotEmpty()) {
                val body = serializer.parseToJsonElement(responseBody)
                with(body.jsonObject["data"]?.jsonObject) {
                    // "retryTimeout" is read as seconds and enables the computed delay. Without it
                    // the default is used.
                    val retryTimeout: Long? = this?.get("retryTimeout")?.jsonPrimitive?.longOrNull
                    // Jitter is drawn uniformly from -delta to +delta inclusive. A negative delta
                    // gives an empty range, so `nextLong` throws and the catch returns the
                    // default.
                    val retryDelta: Long = this?.get("retryDelta")?.jsonPrimitive?.longOrNull
                        ?.let { Random.nextLong(-it, it + 1) } ?: 0
                    if (retryTimeout != null) {
                        // The sum is clamped to at least 1 second. For example, timeout 10 with
                        // delta 3 gives 7 to 13 s, or 7000 to 13000 ms. Timeout 1 with delta 5 can
                        // reach -4, which is clamped to 1000 ms.
                        return max(1, retryTimeout + retryDelta).let { delaySeconds ->
                            TimeUnit.MILLISECONDS.convert(delaySeconds, TimeUnit.SECONDS)
                        }
                    }
                }
            }
        } catch (error: Throwable) {
            // Parse or arithmetic errors are only logged, and the status default is returned.
            Log.e(this::class.getNameTag(), error)
        }
        return defaultDelay
    }
}
