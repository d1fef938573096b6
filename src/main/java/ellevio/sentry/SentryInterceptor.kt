/*
 * OkHttp interceptor that wraps each request in a SentryUrlRequest action, but only when a hub
 * exists and that action's config is enabled. It adds trace and baggage headers and maps the
 * response code to a span status. On an exception, it either cancels the action or finishes it
 * with the error, then rethrows.
 */
package ellevio.sentry

import io.sentry.SpanStatus

import java.net.SocketException

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

import ellevio.messenger.ConnectivityMonitor
import ellevio.sentry.actions.SentryUrlRequest
import ellevio.utils.isNetworkFailure

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.getOrNull

class SentryInterceptor(private val tag: String) : Interceptor {
    private fun getConnectivityMonitor(): ConnectivityMonitor? {
        return Injekt.getOrNull<ConnectivityMonitor>()
    }

    private fun isNetworkConnected(): Boolean {
        // No registered monitor counts as disconnected.
        return getConnectivityMonitor()?.isConnected() ?: false
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        var request: Request = chain.request()

        val hub = SentryHub.INSTANCE ?: return chain.proceed(request)

        val action = SentryUrlRequest(hub, request.url)
        if (!hub.isActionEnabled(action)) {
            return chain.proceed(request)
        }

        action.start()

        var canceled = false
        var statusCode = 0

        try {
            val builder = request.newBuilder()
            action.toSentryTrace()?.let {
                builder.addHeader(it.first, it.second)
            }
            // Any existing baggage headers are replaced by the single merged header.
            action.toBaggageHeader(request.headers("baggage"))?.let {
                builder.removeHeader("baggage")
                builder.addHeader(it.first, it.second)
            }
            request = builder.build()

            val response = chain.proceed(request)
            statusCode = response.code
            // For example, a 404 from /getContactByPhone or a 403 from /pollEvents counts as OK,
            // while a 302 is INTERNAL_ERROR.
            val status: SpanStatus = when {
                statusCode == 404 &&
                        (request.url.encodedPath.startsWith("/getCompanyByPhone") || request.url.encodedPath.startsWith("/getContactByPhone")) ->
                    SpanStatus.OK

                statusCode == 403 &&
                        request.url.encodedPath.startsWith("/pollEvents") ->
                    SpanStatus.OK

                statusCode in 200..299 -> SpanStatus.OK
                else -> SpanStatus.INTERNAL_ERROR
            }

            action.setStatus(statusCode)
            action.finish(status)

            return response
        } catch (error: Throwable) {
            // If proceed threw, statusCode is still 0; the call counts as cancelled when it was
            // cancelled, when a SocketException hits /pollEvents, or when a network failure occurs
            // while offline.
            canceled = chain.call().isCanceled() ||
                    (error is SocketException && request.url.encodedPath.startsWith("/pollEvents")) ||
                    (error.isNetworkFailure() && !isNetworkConnected())
            action.setStatus(statusCode)
            when {
                // Only transaction actions are cancelled; everything else finishes with
                // INTERNAL_ERROR and the error.
                canceled && action.isTransaction ->
                    action.cancel()

                else ->
                    action.finish(SpanStatus.INTERNAL_ERROR, error)
            }
            throw error
        }
    }
}
