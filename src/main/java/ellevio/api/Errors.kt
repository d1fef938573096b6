/*
 * Helpers that turn failures into user-visible text and read a server-suggested retry delay from
 * an error response body.
 */
package ellevio.api

import com.pelmebex.talker.App
import com.pelmebex.talker.R
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import ellevio.http.ApiServiceErrors
import ellevio.http.HttpErrors
import ellevio.serialization.xson.Serializer

/**
 * Only network failures, timeouts and bad gateways get their own text; everything else formats
 * error_service_unavailable with a code, e.g. BadUsernameOrPassword gives -3 and an unrecognised
 * throwable gives -2.
 */
fun Throwable.toText() = when  {
    this is HttpErrors.NetworkFailure -> {
        App.resources.getString(R.string.error_no_internet_connection, 0)
    }
    this is HttpErrors.Timeout -> {
        App.resources.getString(R.string.error_connection_failed, 0)
    }
    this is HttpErrors.BadGateway -> {
        message ?: "502 Bad Gateway"
    }
    else -> {
        val code = when (this) {
            is EllevioApiErrors.BadUsernameOrPassword -> EllevioApiErrors.BAD_USER_NAME
            is ApiServiceErrors.UnknownServerError -> this.code
            else -> EllevioApiErrors.UNKNOWN_ERROR
        }
        App.resources.getString(R.string.error_service_unavailable, code)
    }
}

/**
 * Reads data.retryTimeout as seconds and converts it to unit, e.g. 5 yields 5000 with the default
 * milliseconds. A blank body, a missing or non-numeric field, or any parse exception yields null.
 */
fun ApiServiceErrors.UnknownServerError.delayForRetry(serializer: Serializer, unit: TimeUnit = TimeUnit.MILLISECONDS): Long? =
    if (responseText.isNotBlank()) {
        try {
            serializer
                .deserialize(responseText)
                .jsonObject["data"]?.jsonObject?.get("retryTimeout")?.jsonPrimitive?.longOrNull?.let {
                    unit.convert(it, TimeUnit.SECONDS)
                }
        } catch (e: Exception) {
            null
        }
    } else {
        null
    }
