/*
 * Logs each HTTP exchange passing through OkHttp at the configured level: a request line, then
 * optionally headers and a readable body, then the response line, headers and body. Headers can be
 * redacted or hidden by name, and bodies skipped by URL fragment. These sets and the level are
 * volatile and replaced whole rather than mutated. Body text goes to the Logger with a flag saying
 * whether the request path may carry personal data. Response bodies are peeked from the source's
 * buffer, so the caller still reads the full stream.
 */
package ellevio.http

import java.io.EOFException
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets.UTF_8
import java.util.TreeSet
import java.util.concurrent.TimeUnit.NANOSECONDS

import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.http.promisesBody
import okhttp3.logging.HttpLoggingInterceptor.Level
import okhttp3.logging.HttpLoggingInterceptor.Level.BODY
import okhttp3.logging.HttpLoggingInterceptor.Level.HEADERS
import okhttp3.logging.HttpLoggingInterceptor.Level.NONE

import okio.Buffer
import okio.GzipSource
import okio.buffer

/**
 * lineLimit is the byte threshold for body logging; at BODY level, response bodies of lineLimit
 * bytes or more are reported by size only.
 */
class ApiLoggingInterceptor(
    private val logger: Logger,
    private val lineLimit: Long,
) : Interceptor {
    /**
     * Each of these sets starts empty and is swapped for a case-insensitive TreeSet by the add
     * methods below.
     */
    @Volatile private var headersToRedact = emptySet<String>()

    @Volatile private var headersToIgnore = emptySet<String>()

    @Volatile private var urlsToIgnoreBody = emptySet<String>()

    @Volatile
    @set:JvmName("level")
    var level: Level = NONE
        get() = field
        /** Change the level at which this interceptor logs. */
        set(value) {
            field = value
        }


    override fun intercept(chain: Interceptor.Chain): Response {
        // The level is read once, so a concurrent change cannot mix levels within one exchange.
        val level = this.level
        val request = chain.request()
        if (level == NONE) {
            return chain.proceed(request)
        }
        val fullPath = request.url.toString()
        var path = fullPath

        if (request.url.encodedPath == "/credentials/sip") {
            // the sip credentials url is logged without anything after its path
            path = path.substringBefore("/credentials/sip") + "/credentials/sip"
        }


        // Bodies are logged only at BODY level and only when no ignoreBody fragment occurs in the
        // path.
        val logBody = level == BODY && !isBodyIgnored(path)
        val logHeaders = level == BODY || level == HEADERS
        val requestBody = request.body


        val connection = chain.connection()
        var requestStartMessage =
            ("--> ${request.method} ${path}${if (connection != null) " ${connection.protocol()}" else ""}")
        // Without header logging the byte count goes on the start line; an unknown length prints
        // as "-1-byte body".
        if (!logHeaders && requestBody != null) {
            requestStartMessage += " (${requestBody.contentLength()}-byte body)"
        }


        logger.log(requestStartMessage,false)


        // Computed once per exchange and passed as true only for body text, never for start,
        // header or END lines.
        val hasPD = hasPD( request)

        if (logHeaders) {
            val headers = request.headers

            // Body headers come from the RequestBody, not request.headers, so they are printed
            // only when the request did not set them itself.
            if (requestBody != null) {
                // When not already present, log the body headers so their values are known.
                requestBody.contentType()?.let {
                    if (headers["Content-Type"] == null) {
                        logHeader("Content-Type", it.toString())
                    }
                }

                if (headers["Content-Length"] == null && requestBody.contentLength() != -1L) {
                    logHeader("Content-Length", requestBody.contentLength().toString())
                }
            }

            for (i in 0 until headers.size) {
                logHeader(headers.name(i), headers.value(i))
            }

            // The branches go from cheapest to costliest; duplex bodies and bodies flagged by
            // containsOneShot are not written here, because writing them for logging would consume
            // them before proceed sends them.
            if (!logBody || requestBody == null) {
                logger.flush("--> END ${request.method}")
            } else if (bodyHasUnknownEncoding(request.headers)) {
                logger.flush("--> END ${request.method} (encoded body omitted)")
            } else if (requestBody.isDuplex()) {
                logger.flush("--> END ${request.method} (duplex request body omitted)")
            } else if (requestBody.containsOneShot) {
                logger.flush("--> END ${request.method} (one-shot body omitted)")
            } else {
                val buffer = Buffer()
                val sink = LimitedSink(buffer, lineLimit).buffer()
                requestBody.contentLength()
                requestBody.writeTo(sink)
                sink.flush()

                val contentType = requestBody.contentType()
                // Charset comes from the Content-Type parameter, with UTF-8 when it is missing.
                val charset: Charset = contentType?.charset(UTF_8) ?: UTF_8

                logger.log("",false)


                // Text bodies are logged with the personal-data flag; anything failing the
                // 16-code-point check is reported by size only.
                if (buffer.isProbablyUtf8()) {
                    logger.log(buffer.readString(charset),hasPD)
                    logger.flush("--> END ${request.method} (${requestBody.contentLength()}-byte body)")
                } else {
                    logger.flush("--> END ${request.method} (binary ${
                        requestBody.contentLength()
                    }-byte body omitted)")
                }
            }
        }

        // Timing covers only proceed, not the request logging above.
        val startNs = System.nanoTime()
        val response: Response

        try {
            response = chain.proceed(request)
        } catch (e: Exception) {
            logger.flush("<-- HTTP FAILED: $e")
            throw e
        }

        val tookMs = NANOSECONDS.toMillis(System.nanoTime() - startNs)

        val responseBody = response.body
        // A null body counts as 0 bytes; -1 means OkHttp does not know the length.
        val contentLength = responseBody?.contentLength() ?: 0L
        val bodySize =
            if (contentLength != -1L) "$contentLength-byte" else "unknown-length"
        // For example 42 ms and 120 bytes give "(42ms, 120-byte body)" without header logging, and
        // "(42ms)" with it.
        val segmentSize = "(${tookMs}ms${if (!logHeaders) ", $bodySize body" else ""})"


        val resp = response
        logger.log(
            "<-- ${resp.code}${if (resp.message.isEmpty()) "" else " ${resp.message}"} $path $segmentSize",
            false
        )


        if (logHeaders) {
            val headers = response.headers
            for (i in 0 until headers.size) {
                logHeader(headers.name(i), headers.value(i))
            }

            // Skip order: no body promised, declared length above lineLimit, a GET partial-content
            // range, an unknown encoding, then a null or empty body; an unknown length (-1) passes
            // all of these and is read below.
            if (!logBody || !response.promisesBody()) {
                logger.flush("<-- END HTTP (!logBody)")
            } else if (contentLength > lineLimit) {
                logger.flush("<-- END HTTP ($contentLength-byte body)")
            } else if (request.method == "GET" && headers["Content-Range"] != null) {
                logger.flush("<-- END HTTP ($contentLength-byte body)")
            } else if (bodyHasUnknownEncoding(response.headers)) {
                logger.flush("<-- END HTTP (encoded body omitted)")
            } else if (responseBody == null || contentLength == 0L) {
                logger.flush("<-- END HTTP (0-byte body)")
            } else {
                val source = responseBody.source()
                // Asks okio to buffer up to lineLimit + 1 bytes without consuming them, so the
                // response stream stays intact for the caller.
                source.request(lineLimit + 1L)

                var buffer = source.buffer

                // The range excludes lineLimit: with lineLimit 4096 a 4095-byte buffer is printed,
                // while 4096 bytes or more, or 0, are only counted.
                if (buffer.size !in 1..<lineLimit) {
                    logger.flush("<-- END HTTP (${buffer.size}-byte body), contentLength=$contentLength")
                    return response
                }

                var gzippedLength: Long? = null

                // The compressed size is kept for the END line, and a clone is decompressed so the
                // source's own buffer keeps the gzipped bytes.
                if (headers["Content-Encoding"].equals("gzip", ignoreCase = true)) {
                    gzippedLength = buffer.size
                    GzipSource(buffer.clone()).use { gzippedResponseBody ->
                        buffer = Buffer()
                        buffer.writeAll(gzippedResponseBody)
                    }
                }

                val contentType = responseBody.contentType()
                val charset: Charset = contentType?.charset(UTF_8) ?: UTF_8


                // After a gzip branch this checks the decompressed bytes, not the wire bytes.
                if (!buffer.isProbablyUtf8()) {

                    logger.log("", false)
                    logger.flush("<-- END HTTP (binary ${buffer.size}-byte body omitted)")
                    return response
                }

                if (contentLength != 0L) {
                    logger.log("",false)
                    // Reading a clone leaves the shared source buffer unread for the caller.
                    logger.log(buffer.clone().readString(charset),hasPD)
                }
                // For example "(1200-byte, 300-gzipped-byte body)" means 300 bytes arrived and
                // 1200 were logged.
                if (gzippedLength != null) {
                    logger.flush("<-- END HTTP (${buffer.size}-byte, $gzippedLength-gzipped-byte body)")
                } else {
                    logger.flush("<-- END HTTP (${buffer.size}-byte body)")
                }
            }
        }

        return response
    }

    /** Receives the lines logged by [ApiLoggingInterceptor]. */
    interface Logger {

        /**
         * Receives END and HTTP FAILED lines.
         */
        fun flush(message: String)

        /**
         * [hasPD] is set for body text of a request that may carry PD (personal data)
         */
        fun log(message: String, hasPD:Boolean)
    }


    /**
     * Copies the current set into a new case-insensitive TreeSet and swaps the reference, so
     * intercept never iterates a set being changed.
     */
    fun redactHeader(name: String) {
        val newHeadersToRedact = TreeSet(String.CASE_INSENSITIVE_ORDER)
        newHeadersToRedact += headersToRedact
        newHeadersToRedact += name
        headersToRedact = newHeadersToRedact
    }

    /**
     * Disable logging of [name] header. Silently ignored if the item doesn't exist on the network
     * response.
     */
    fun ignoreHeader(name: String) {
        // Same copy-and-swap as redactHeader; an ignored header is dropped entirely, even if it is
        // also marked for redaction.
        val newHeadersToIgnore = TreeSet(String.CASE_INSENSITIVE_ORDER)
        newHeadersToIgnore += headersToIgnore
        newHeadersToIgnore += name
        headersToIgnore = newHeadersToIgnore
    }

    /**
     * Disable logging of the body based on URL matching. The [urlPart] case insensitively matches
     * any part of the URL.
     */
    fun ignoreBody(urlPart: String) {
        // Fragments are kept in a case-insensitive set, and isBodyIgnored matches them as
        // substrings.
        val newUrlsToIgnoreBody = TreeSet(String.CASE_INSENSITIVE_ORDER)
        newUrlsToIgnoreBody += urlsToIgnoreBody
        newUrlsToIgnoreBody += urlPart
        urlsToIgnoreBody = newUrlsToIgnoreBody
    }

    private fun isBodyIgnored(url: String) : Boolean {
        urlsToIgnoreBody.forEach {
            if (url.contains( it, true)) {
                return true
            }
        }

        return false
    }

    /**
     * Set logging level, returns self for chaining.
     */
    fun setLevel(level: Level) = apply { this.level = level }

    @Deprecated(
        message = "moved to var",
        replaceWith = ReplaceWith(expression = "level"),
        level = DeprecationLevel.ERROR,
    )
    /**
     * DeprecationLevel.ERROR makes any call to this fail to compile.
     */
    fun _deprecated_level() = level

    /**
     * The ignore check comes first, so ignoring beats redacting; name lookups are case-insensitive
     * once a name has been added.
     */
    private fun logHeader( name: String, value: String,) {
        if (!headersToIgnore.contains(name)) {
            if (headersToRedact.contains(name)) {
                logger.log("$name: ██",false)
            } else {
                logger.log("$name: $value",false)
            }
        }
    }


    /**
     * A missing header, "identity" or "gzip" count as readable; any other value, such as "br",
     * makes the body be omitted.
     */
    private fun bodyHasUnknownEncoding(headers: Headers): Boolean {
        val contentEncoding = headers["Content-Encoding"] ?: return false
        return !contentEncoding.equals("identity", ignoreCase = true) &&
                !contentEncoding.equals("gzip", ignoreCase = true)
    }

    /**
     * Whether the request may carry PD (Personal Data)
     */
    private fun hasPD(request: Request): Boolean {

        // requests to this host are never treated as carrying PD
        if (request.url.host == "sentry.company.example") {
            return false
        }


        // Matching is exact on encodedPath, so "/settings/get/x" is not silent and counts as
        // possibly carrying personal data.
        val silentPaths = arrayOf(
            "/setToken",
            "/isServiceEnabled",
            "/message/notifyDelivered",
            "/settings/get",
            "/stats/notifyPushDelivered",
            "/time",
            "/stats/appLaunch",
            "/register",
            "/src/list",
            "/credentials/sip",
            "/auth/vpbx",
            "/settings/notifications/get",
            "/config/get/sentry",
            "/refresh",
        )



        for (path in silentPaths) {
            if (request.url.encodedPath == path) {
                return false
            }
        }

        // Any path not listed is treated as possibly carrying personal data.
        return true
    }
}

/**
 * True when the first 16 code points hold no control characters other than whitespace, so the body
 * reads as text.
 */
private fun Buffer.isProbablyUtf8(): Boolean {
    try {
        val prefix = Buffer()
        // Copies at most 64 bytes, enough for 16 code points of up to 4 bytes each, so the
        // receiver itself is never consumed.
        copyTo(prefix, 0, size.coerceAtMost(64))
        repeat(16) {
            if (prefix.exhausted()) return true
            val codePoint = prefix.readUtf8CodePoint()
            if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) return false
        }
        return true
    } catch (_: EOFException) {
        return false // Truncated UTF-8 sequence.
    }
}
