/*
 * Sends HttpRequest objects through OkHttp and delivers each result on the given Handler. enqueue
 * turns a request into an OkHttp Request (URL with query pairs, headers, method and body),
 * registers the Call in a map keyed by the request, and hands it to OkHttp. RequestCallback
 * removes that entry when the call ends and posts the outcome to the request's
 * responseResultHandler. cancel removes the entry and cancels the Call, and a callback that sees a
 * cancelled call drops the response. All traffic passes a Sentry interceptor and then a logging
 * interceptor whose lines are buffered and written to Log under the client's tag.
 */
package ellevio.http

import android.os.Handler
import java.io.IOException
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import ellevio.errors.AppException
import ellevio.errors.NetworkException
import ellevio.sentry.SentryHub
import ellevio.singletons.Log
import ellevio.utils.getNameTag

class HttpClientImpl(
    private val tag: String,
    override val secure: Boolean,
    private val callbackHandler: Handler
) : HttpClient {

    // Log
    companion object {
        /**
         * Used both as the interceptor's size limit and as the logger's buffer cap; with 150,000
         * chars buffered, a 60,000-char message exceeds it, so the buffer is written out first.
         */
        private const val LOG_LINE_LIMIT = 200_000
    }

    private val logWriter: ApiLoggingInterceptor.Logger = object : ApiLoggingInterceptor.Logger {

        // One buffer serves every call on this client and holds lines between flushes.
        private val b = StringBuilder(1024 * 16)

        // Writes the whole buffer as a single Log.d entry and clears it even when logging throws.
        private fun flush() {
            try {
                Log.d(tag, b.toString())
            } catch (e: Throwable) {
                Log.e(getNameTag(this::class), e)
            }
            b.clear()
        }

        // Flushing before appending keeps an entry within the limit unless one message alone
        // exceeds it; an empty message still adds a line break.
        override fun log(message: String, hasPD: Boolean) {
            try {
                if (message.length + b.length > LOG_LINE_LIMIT) {
                    flush()
                }
                if (message.isEmpty()) {
                    b.appendLine()
                } else {
                    b.appendLine(message)
                }
            } catch (e: Throwable) {
                Log.e(getNameTag(this::class), e)
            }
        }

        // Appends the last message and then emits everything buffered as one entry.
        override fun flush(message: String) {
            log(message, false)
            flush()
        }
    }

    /**
     * Logging is at BODY level; the listed paths and header names are passed to ignoreBody and
     * ignoreHeader.
     */
    private val logInterceptor: ApiLoggingInterceptor = ApiLoggingInterceptor(logWriter, LOG_LINE_LIMIT.toLong()).apply {
        setLevel(HttpLoggingInterceptor.Level.BODY)
        ignoreBody("/upload_bugreps.php?")
        ignoreBody("/credentials/sip")
        ignoreBody("/auth/vpbx")
        ignoreBody("/auth/code/vpbx/step2")
        ignoreBody("/auth/vpbx-two-factor-code")
        ignoreBody("/register")
        ignoreBody("/refresh")
        ignoreBody("/auth/ticket/step1")
        ignoreBody("/sso/saml/get-auth-request")
        ignoreBody("/sso/saml/get-tokens")
        ignoreBody("/vks/v1/token/get")

        ignoreHeader("Authorization")
        ignoreHeader("X-AUTH-TOKEN")
        ignoreHeader("Cookie")
        ignoreHeader("User-Agent")
        ignoreHeader("X-Api-Version")
        ignoreHeader("Content-Type")
        ignoreHeader("Content-Length")
        ignoreHeader("Transfer-Encoding")
        ignoreHeader("Connection")
        ignoreHeader("Server")
        ignoreHeader("Vary")
        ignoreHeader("Strict-Transport-Security")
    }

    // Client
    private var client: OkHttpClient = OkHttpClient.Builder().apply {
        // A failed connection is reported through onFailure instead of being retried by OkHttp.
        retryOnConnectionFailure(false)
        // Interceptors run in the order added, so the Sentry interceptor sees each request before
        // the logger.
        addInterceptor(SentryHub.getSentryInterceptor(tag))
        addInterceptor(logInterceptor)
        // skip certificate and hostname verification when the client is not secure
        if (!secure) {
            val trustAllCerts = TrustAllCerts()
            val sslContext = SSLContext.getInstance("SSL")
            sslContext.init(null, arrayOf<TrustManager>(trustAllCerts), SecureRandom())
            val sslSocketFactory = sslContext.socketFactory
            val hostnameVerifier = HostnameVerifier { _, _ -> true }
            // With TrustAllCerts and a verifier that always returns true, any server certificate
            // and host name are accepted.
            sslSocketFactory(sslSocketFactory, trustAllCerts)
            hostnameVerifier(hostnameVerifier)
        }
    }.build()

    // Calls
    private val calls = mutableMapOf<HttpRequest, Call>()

    override fun enqueue(request: HttpRequest) {

        synchronized(calls) {
            // A request object may have only one live call; it becomes free again once a callback
            // or cancel removes its entry.
            if (calls.containsKey(request)) {
                throw AppException.IllegalArgument("can't create second call for this request")
            }
        }

        // Build url with query
        val urlBuilder = (request.urlService + request.urlEndpoint).toHttpUrl().newBuilder()
        // Query pairs come only from the interface that matches the method; GET and POST also
        // reject a request implementing the other interface, so a GetRequestImpl sent as POST
        // fails with IllegalArgumentException.
        when (request.method) {
            HttpRequestMethod.GET -> {
                require(request !is PostHttpRequest)
                (request as? GetHttpRequest)?.let {
                    // Pairs are appended in map order after any query already in urlEndpoint, e.g.
                    // {a=1, b=2} gives ?a=1&b=2.
                    it.queryParameters.orEmpty().toList().forEach { (name, value) -> urlBuilder.addQueryParameter(name, value) }
                }
            }
            HttpRequestMethod.HEAD -> {
                (request as? GetHttpRequest)?.let {
                    it.queryParameters.orEmpty().toList().forEach { (name, value) -> urlBuilder.addQueryParameter(name, value) }
                }
            }
            HttpRequestMethod.POST -> {
                require(request !is GetHttpRequest)
                (request as? PostHttpRequest)?.let {
                    it.queryParameters.orEmpty().toList().forEach { (name, value) -> urlBuilder.addQueryParameter(name, value) }
                }
            }
        }

        // Build request
        val requestBuilder = Request.Builder().url(urlBuilder.build())

        // Build headers
        val headers = mutableMapOf<String, String>()
        // getHeaders fills the passed map, so each header name carries one value.
        request.getHeaders(headers)
        // addUnsafeNonAscii accepts non-ASCII header values that Headers.Builder.add would reject.
        requestBuilder.headers(headers
            .toList()
            .fold(Headers.Builder()) { builder, (name, value) -> builder.addUnsafeNonAscii(name, value) }
            .build())

        // Build method and body
        when (request.method) {
            HttpRequestMethod.GET -> requestBuilder.get()
            HttpRequestMethod.HEAD -> requestBuilder.head()
            // OkHttp needs a body for POST, so a missing body, or a request without
            // PostHttpRequest, sends an empty one.
            HttpRequestMethod.POST -> requestBuilder.post((if (request is PostHttpRequest) request.body else null) ?: ByteArray(0).toRequestBody())
        }

        // rebuild the client when the request timeout differs from the current one
        if (client.readTimeoutMillis != request.timeoutMs) {
            // Only the read timeout is compared, but all three are set together so they stay
            // equal; alternating 10000 and 30000 ms requests rebuilds the client each time, and
            // newBuilder keeps the interceptors and connection pool.
            client = client.newBuilder()
                .connectTimeout(request.timeoutMs.toLong(), TimeUnit.MILLISECONDS)
                .readTimeout(request.timeoutMs.toLong(), TimeUnit.MILLISECONDS)
                .writeTimeout(request.timeoutMs.toLong(), TimeUnit.MILLISECONDS)
                .build()
        }

        // The call is registered before enqueue, so a callback that removes it always finds the
        // entry.
        val call = client.newCall(requestBuilder.build())
        synchronized(calls) {
            calls[request] = call
        }
        call.enqueue(RequestCallback(request))
    }

    /**
     * Returns null once the call has finished or been cancelled, so a second cancel does nothing.
     */
    private fun remove(request: HttpRequest): Call? =
        synchronized(calls) {
            calls.remove(request)
        }

    override fun cancel(request: HttpRequest) {
        val call = remove(request)
        // A cancelled call either reaches onFailure, which posts NetworkException.Cancelled, or
        // reaches onResponse, which drops the response.
        call?.cancel()
    }

    // Callback
    inner class RequestCallback(private val request: HttpRequest) : Callback {

        /**
         * A missing or non-numeric header gives -1.
         */
        private fun Response.headersContentLength(): Long =
            headers["Content-Length"]?.toLongOrNull() ?: -1L

        override fun onResponse(call: Call, response: Response) {

            // Frees the request for a new enqueue before any result is delivered.
            remove(request)

            // check cancel
            if (call.isCanceled()) {
                // No result is posted for a cancelled call that still received a response.
                response.close()
                return
            }

            // Starts with -1 and empty values so an exception before header parsing still posts a
            // non-null response.
            var callbackResponse = HttpResponse(-1, "", emptyMap(), -1L, emptyMap(), null, -1L)
            try {
                response.use {

                    // parse headers
                    val headers = mutableMapOf<String, String>()
                    // A header name that repeats keeps only its last value.
                    for (i in 0 until response.headers.size) {
                        headers[response.headers.name(i)] = response.headers.value(i)
                    }
                    callbackResponse = HttpResponse(
                        statusCode = response.code,
                        statusMessage = response.message,
                        headers = headers,
                        headersContentLength = -1L,
                        requestHeaders = response.request.headers.toMap(),
                        body = null,
                        bodyContentLength = -1L
                    )

                    // read stream
                    when (request.responseType) {
                        HttpResponseType.STRING -> {
                            // takeIf turns -1 into null, so a missing length is null here while
                            // the initial response used -1.
                            val contentLength = response.headersContentLength().takeIf { it > -1 }
                            // The whole body is read into memory before the handler runs; a
                            // chunked body then reports -1, stored as null.
                            val body = response.body!!.string()
                            val bodyLength = response.body!!.contentLength().takeIf { it > -1 }
                            callbackResponse = callbackResponse.copy(
                                headersContentLength = contentLength,
                                body = body,
                                bodyContentLength = bodyLength
                            )
                        }
                        HttpResponseType.STREAM -> {
                            callbackResponse = callbackResponse.copy(
                                headersContentLength = response.headersContentLength().takeIf { it > -1 },
                                bodyContentLength = response.body!!.contentLength().takeIf { it > -1 }
                            )
                            // The stream callback runs only for 2xx codes, on OkHttp's thread, and
                            // the stream closes when it returns; other codes deliver headers and
                            // lengths only.
                            if (response.isSuccessful) {
                                response.body!!.byteStream().use { inputStream ->
                                    request.responseStreamCallback?.invoke(request, callbackResponse, inputStream)
                                }
                            }
                        }
                    }
                }
                // Posted after use has closed the response, so the handler sees only copied data,
                // on the Handler's thread.
                callbackHandler.post {
                    request.responseResultHandler.invoke(request, callbackResponse, null)
                }
            } catch (e: Throwable) {
                // A failure while reading or inside the stream callback still delivers whatever
                // callbackResponse holds, together with the exception.
                callbackHandler.post {
                    request.responseResultHandler.invoke(request, callbackResponse, e)
                }
            }
        }

        override fun onFailure(call: Call, e: IOException) {

            // Runs for network errors and for calls cancelled before a response; the response
            // passed on is null.
            remove(request)

            callbackHandler.post {
                request.responseResultHandler.invoke(request, null, if (call.isCanceled()) NetworkException.Cancelled() else e)
            }
        }
    }
}
