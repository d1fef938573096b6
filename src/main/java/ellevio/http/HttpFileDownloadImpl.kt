/*
 * Downloads files over HTTP into a storage directory, resuming from a ".partial" file with Range
 * requests and retrying after network failures. start records an ACTIVE state in activeDownloads
 * under the lock, and performDownload opens the partial file for append, enqueues an OkHttp call
 * and streams the body into it. completeDownload renames the partial file to the cached file,
 * while failDownload either schedules a retry or marks the state FAILED and drops it. Retry
 * bookkeeping lives in retryingDownloads, driven by one posted task on uiHandler and by
 * reconnects, and every state change is posted to listeners on uiHandler.
 */
package ellevio.http

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.CancellationException
import java.util.concurrent.locks.ReentrantLock
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlin.concurrent.withLock
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okio.buffer
import okio.sink
import okio.source
import ellevio.Const
import ellevio.classes.Listeners
import ellevio.classes.ProgressOutputStream
import ellevio.config.BuildType
import ellevio.messenger.AuthStorage
import ellevio.messenger.ConnectivityMonitor
import ellevio.serverApi
import ellevio.singletons.Log
import ellevio.utils.addSuffixBeforeExtension
import ellevio.utils.isNetworkFailure
import ellevio.utils.plusPathComponent
import ellevio.utils.safeDelete
import ellevio.utils.toSafeFilename
import ellevio.utils.uiHandler
import ellevio.utils.use
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

internal class HttpFileDownloadImpl(
    authStorage: AuthStorage,
    private val config: HttpFileDownload.Config
) : HttpFileDownload
{
    // Per-URI retry bookkeeping: restarted means a retry call was already launched and is awaiting
    // its outcome, so both retry passes skip it; timestamp is reset on each failure; a null
    // retriesMax means no limit.
    internal class RetryState(val uri: String,
                              var restarted: Boolean = false,
                              var timestamp: Long = System.currentTimeMillis(),
                              var retries: Int = 0,
                              var retriesMax: Int? = 5)
    {
        // 5s base delay plus 2s per retry, the extra part capped at 10s
        val nextRetryTimestamp: Long get() {
            // Worked delays: retries 1 gives 5000+0 = 5s, retries 3 gives 5000+4000 = 9s, retries
            // 7 gives 5000+min(12000,10000) = 15s; failDownload increments retries before
            // scheduling, so a scheduled retry has at least 1.
            val delay = 5000L + Math.min(
                (retries - 1) * 2000L,
                10000L
            )
            return this.timestamp + delay
        }
    }

    private val connectivityMonitor: ConnectivityMonitor = Injekt.get<ConnectivityMonitor>()
    private val ellevioCredentials: ApiCredentialsProvider = authStorage.ellevioCredentials

    // private API
    internal val activeDownloads = mutableMapOf<String, HttpFileDownload.State>()
    // Entries appear on a retryable failure and disappear once a response body starts streaming or
    // on a final failure, which is the only way the retry count starts over.
    internal val retryingDownloads = mutableMapOf<String, RetryState>()
    internal val listeners = Listeners<HttpFileDownload.Listener>()
    // Fair lock guarding both maps; listener calls, file IO and network calls are made outside it.
    internal val mutex = ReentrantLock(true)

    // api functions

    override fun addListener(listener: HttpFileDownload.Listener) {
        listeners.addListener(listener)
    }

    override fun removeListener(listener: HttpFileDownload.Listener) {
        listeners.removeListener(listener)
    }

    // withLock is inline, so the return inside it leaves updateState: a URI that is no longer
    // active is neither mutated nor announced. The new state is posted to listeners only after the
    // lock is released.
    inline private fun updateState(uri: String, mutator: (HttpFileDownload.State) -> HttpFileDownload.State) {
        val state = mutex.withLock {
            val state = activeDownloads[uri] ?: return
            val newState = mutator(state)
            activeDownloads[uri] = newState
            newState
        }
        uiHandler.post { listeners.forEach { it.onDownloadState(state) } }
    }

    private fun notifyStateChanged(state: HttpFileDownload.State) {
        uiHandler.post { listeners.forEach { it.onDownloadState(state) } }
    }

    // download manager

    override fun cached(filename: String, uid: String): HttpFileDownload.State {
        // Uses an empty uri and NONE, but createState still reports DONE when the cached file
        // already exists.
        return createState("", filename, uid, HttpFileDownload.Status.NONE, null)
    }

    // Returns the live state for an active URI; otherwise a state is computed from disk and not
    // stored.
    override fun status(uri: String, filename: String, uid: String): HttpFileDownload.State {
        val state = mutex.withLock { activeDownloads[uri] }
        return state ?: createState(uri, filename, uid, HttpFileDownload.Status.NONE, null)
    }

    // The check and the insert share one lock section, so of two concurrent starts for the same
    // URI only one reaches performDownload; a repeat start of an active URI does nothing.
    override fun start(uri: String, filename: String, uid: String, expectedSize: Long?) {
        val state = mutex.withLock {
            if (activeDownloads.containsKey(uri))
                return
            val state = createState(uri, filename, uid, HttpFileDownload.Status.ACTIVE, expectedSize) // status is ACTIVE
            activeDownloads[uri] = state
            state
        }
        notifyStateChanged(state)
        performDownload(uri, expectedSize)
    }

    // Matches calls by comparing the parsed HttpUrl with each request URL; an unparseable uri
    // returns without touching state.
    override fun stop(uri: String) {
        client.also { client ->
            val httpUri = uri.toHttpUrlOrNull() ?: return // warn?
            var cancelled = false

            // 1. cancel queued and running calls for this url
            client.dispatcher.queuedCalls().forEach { call ->
                if (call.request().url == httpUri) {
                    call.cancel()
                    Log.d(TAG, "#dl cancelled queued – $uri")
                    cancelled = true
                }
            }
            client.dispatcher.runningCalls().forEach { call ->
                if (call.request().url == httpUri) {
                    call.cancel()
                    Log.d(TAG, "#dl cancelled running – $uri")
                    cancelled = true
                }
            }

            // 2. fail the active download, also when no call was found
            // @todo: if not started yet (to be started in start())
            val state = mutex.withLock { activeDownloads[uri] }
            Log.d(TAG, "#dl cancellation – $uri, req=$cancelled, state=${state}")
            if (state != null) {
                // CancellationException bypasses the retry branch, so the state becomes FAILED and
                // is removed while the partial file is kept. The cancelled call's own failure
                // callback later finds no active state, so its updateState does nothing.
                failDownload(uri, CancellationException(), false)
            }
        }
    }

    override fun clearInactive() {
        mutex.withLock {
            // Drops every entry whose status is not ACTIVE.
            activeDownloads.entries.removeAll { it.value.status != HttpFileDownload.Status.ACTIVE }
        }
    }

    // Unregisters the connectivity listener registered in init, then clears everything.
    override fun close() {
        connectivityMonitor.removeListener(connectivityListener)
        eraseAll()
    }

    override fun eraseAll() {
        // Works because retryDownloadsTask is a single Runnable instance. The partial files stay
        // on disk, and all calls on this client's dispatcher are cancelled, not only tracked ones.
        uiHandler.removeCallbacks(retryDownloadsTask)
        mutex.withLock {
            activeDownloads.clear()
            retryingDownloads.clear()
        }
        val dispatcher = client.dispatcher
        dispatcher.queuedCalls().forEach { it.cancel() }
        dispatcher.runningCalls().forEach { it.cancel() }
    }

    // private implementation

    private fun cachedFile(uid: String, filename: String): File {
        // The sanitized name gets a length budget of 117 minus the uid length (an 8-character uid
        // leaves 109). A non-empty uid is then added as "." plus uid via addSuffixBeforeExtension,
        // so the same filename with different uids maps to different files.
        var safe = toSafeFilename(filename, 117 - uid.length)
        if (uid.isNotEmpty())
            safe = addSuffixBeforeExtension(safe, ".${uid}")
        return File(plusPathComponent(config.storageDir, safe))
    }

    private fun getPartialCachedFile(file: File): File {
        // The partial file sits next to the cached file with ".partial" appended to the full path.
        return File("${file.absolutePath}.partial")
    }

    // Picks one of three cases. An existing cached file wins regardless of the requested status. A
    // partial file is only trusted when size is known and positive, so size 1000 with a 400-byte
    // partial yields total 1000 and progress 400. Otherwise progress starts at 0.
    private fun createState(uri: String, filename: String, uid: String, status: HttpFileDownload.Status, size: Long?): HttpFileDownload.State {
        // 1. cache hit
        val file = cachedFile(uid, filename)
        if (file.exists()) {
            val cachedSize = file.length()
            val state = HttpFileDownload.State(uri, HttpFileDownload.Status.DONE, file, cachedSize, cachedSize)
            Log.d(TAG, "#dl state - $state")
            return state
        }

        // 2. continue download
        // when size is 0 or null && partial is not empty => download has stalled before knowing content-range
        if (size != null && size > 0) {
            val cachedSize = getPartialCachedFile(file)
            if (cachedSize.exists()) {
                val state = HttpFileDownload.State(uri, status, file, size, cachedSize.length())
                Log.d(TAG, "#dl state - $state")
                return state
            }
        }

        // 3. start download
        val state = HttpFileDownload.State(uri, status, file, size ?: 0, 0)
        Log.d(TAG, "#dl state - $state")
        return state
    }

    // Kept as one instance so eraseAll can remove it; ignoreDelays false makes each pass honour
    // nextRetryTimestamp.
    private val retryDownloadsTask = Runnable { retryDownloads(false) }

    // With OkHttp's own reconnect retries turned off, connection failures reach onFailure and then
    // failDownload's retry logic.
    private val client: OkHttpClient = OkHttpClient.Builder().also { builder ->
        // retries are handled here, based on connectivity changes
        builder.retryOnConnectionFailure(false)

        // trust all certificates when enabled in dev features
        if (BuildType.devFeatures.http.trustAllCertificates) {
            // Under the dev flag, this trust manager accepts every certificate chain and the
            // hostname verifier below accepts every host.
            val trustManager: X509TrustManager =
                object : X509TrustManager {
                    override fun checkClientTrusted(chain: Array<X509Certificate?>?, authType: String) {}
                    override fun checkServerTrusted(chain: Array<X509Certificate?>?, authType: String) {}
                    override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
                }
            val sslContext = SSLContext.getInstance("SSL")
            sslContext.init(null, arrayOf<TrustManager>(trustManager), SecureRandom())
            val sslSocketFactory = sslContext.socketFactory
            val hostnameVerifier = HostnameVerifier { _, _ -> true }

            builder.sslSocketFactory(sslSocketFactory, trustManager)
            builder.hostnameVerifier(hostnameVerifier)
        }
    }.build()

    private fun applyAuthIfMatch(builder: Request.Builder, uri: String, baseUri: String, credentialsProvider: ApiCredentialsProvider): Request.Builder {
        // Requiring "/" after the base keeps a URI that merely shares the prefix, such as base
        // plus "2/x", from receiving the auth headers; header() replaces any earlier value of the
        // same name.
        if (uri.startsWith("$baseUri/")) {
            val headers = mutableMapOf<String, String>()
            credentialsProvider.applyAuthHeaders(headers)
            headers.forEach { builder.header(it.key, it.value) }
        }
        return builder
    }

    internal fun restartDownload(uri: String, expectedSize: Long?, partialFile: File) {
        // With the partial file deleted, performDownload reads length 0 and requests from byte 0.
        // If the URI is no longer active, performDownload returns without a request.
        Log.e(TAG, "#dl invalid range, restarting – $uri")
        safeDelete(partialFile)
        performDownload(uri, expectedSize)
    }

    internal fun completeDownload(uri: String, cachedFile: File, partialFile: File) {
        // Clears any old cached file so the rename target is free. The rename result is not
        // checked, and DONE is posted before the entry leaves activeDownloads.
        safeDelete(cachedFile)
        // @todo: handle exceptions (retry download?)
        try {
            val targetSize = partialFile.length()
            Log.d(TAG, "#dl succeeded – $uri, $targetSize bytes")
            partialFile.renameTo(cachedFile)

            // update state
            updateState(uri) {
                it.copy(
                    status = HttpFileDownload.Status.DONE,
                    totalBytes = targetSize, progressBytes = targetSize, failure = null
                )
            }

            // completed downloads don't need to be active
            mutex.withLock { activeDownloads.remove(uri) }
        }
        catch (e: Throwable) {
            failDownload(uri, e, false)
        }
    }

    // The retry branch needs an ACTIVE state, a non-cancellation network failure, connectivity and
    // retries left; the entry then stays ACTIVE in activeDownloads.
    internal fun failDownload(uri: String, failure: Throwable, removePartial: Boolean) {
        // active/retryable?
        val state = mutex.withLock { activeDownloads[uri] }
        if (state?.status == HttpFileDownload.Status.ACTIVE && failure !is CancellationException && isNetworkFailure(failure)) {
            val retryState = mutex.withLock { retryingDownloads.getOrPut(uri) { RetryState(uri) }}

            retryState.restarted = false
            retryState.timestamp = System.currentTimeMillis()

            val retriesMax = retryState.retriesMax
            // With retriesMax 5, failures one to five schedule retries with counts 1 through 5.
            // The sixth failure sees 5 < 5 false, so it only waits, and the next reconnect
            // restarts it through retryDownloads(true).
            if (isConnected && (retriesMax == null || retryState.retries < retriesMax)) {
                Log.e(TAG, "#dl failed – $uri, rm=$removePartial, $failure, will retry: ${retryState.retries}/${retriesMax}")
                retryState.retries++
                scheduleRetries()
                return
            }
            Log.e(TAG, "#dl failed – $uri, rm=$removePartial, $failure, out of retry: ${retryState.retries}/${retriesMax} – wait for connectivity")
            return
        }
        // Final failure: the state turns FAILED while keeping uri and progress, then it leaves
        // both maps.
        Log.e(TAG, "#dl failed – $uri, rm=$removePartial, $failure")

        // update status, but keep uri and progress
        updateState(uri) {
            it.copy(
                status = HttpFileDownload.Status.FAILED, failure = failure
            )
        }

        // no longer retrying that
        mutex.withLock { retryingDownloads.remove(uri) }

        // remove it from active downloads
        // remove partial file if requested
        val removedState = mutex.withLock { activeDownloads.remove(uri) }
        // Every caller in this class passes false, so partial files survive failures and can be
        // resumed.
        if (removePartial && removedState != null) {
            safeDelete(getPartialCachedFile(removedState.cachedFile))
        }
    }

    private fun scheduleRetries() {
        // get the not yet restarted retry state with the earliest timestamp
        val list = mutex.withLock { retryingDownloads.values.toList() }
        // Picks the non-restarted entry with the oldest failure timestamp, whose retry is due
        // first.
        val nextRetry = list.fold(null) { acc: RetryState?, item: RetryState ->
            if (item.restarted) // not ready for retry
                acc
            else if (acc == null || item.timestamp < acc.timestamp)
                item
            else
                acc
        }
        if (nextRetry == null) { // nothing to retry
            return
        }

        // schedule the retry task
        val delay = nextRetry.nextRetryTimestamp - System.currentTimeMillis()
        Log.d(TAG, "#dl retrying – ${nextRetry.uri} in $delay")
        // A past-due retry gets a zero delay. Posting the same Runnable again may run it twice,
        // but the second pass finds restarted set and skips those entries.
        uiHandler.postDelayed(retryDownloadsTask, Math.max(delay, 0L))
    }

    private fun retryDownloads(ignoreDelays: Boolean) {
        Log.d(TAG, "#dl will retry, $ignoreDelays")
        val timestamp = System.currentTimeMillis()
        val list = mutex.withLock { retryingDownloads.values.toList() }
        for (state in list) {
            // Setting restarted before performDownload keeps later passes from launching a second
            // call for the same URI; a null expectedSize skips the early completion check.
            if (!state.restarted && (ignoreDelays || timestamp >= state.nextRetryTimestamp)) {
                state.restarted = true
                performDownload(state.uri, null)
            }
        }
    }

    private fun performDownload(uri: String, expectedSize: Long?) {
        // Returns early when the URI was stopped or erased in the meantime.
        val cachedPartial = mutex.withLock { activeDownloads[uri]?.cachedFile } ?: return
        val targetFile = getPartialCachedFile(cachedPartial)
        targetFile.parentFile?.mkdirs()

        // @todo: debug logging

        val initialSize = targetFile.length()
        // A partial file already as long as the expected size is completed without any request.
        if (expectedSize != null && initialSize == expectedSize) {
            completeDownload(uri, cachedPartial, targetFile)
            return
        }

        // try opening for append, fail on error
        val cachedFile = try {
            FileOutputStream(targetFile, true)
        }
        catch (e: Exception) {
            failDownload(uri, e, false)
            return
        }

        // update state
        updateState(uri) {
            it.copy(
                status = HttpFileDownload.Status.ACTIVE,
                totalBytes = 0, progressBytes = initialSize, failure = null
            )
        }

        // start it, resuming when initialSize > 0
        val builder = Request.Builder()
            .get()
            .url(uri)
            .header("User-Agent", Const.USER_AGENT) // @todo: is server reporting useragent to sentry?
            .header("Range", "bytes=${initialSize}-")
            .header("Connection", "close")

        // apply auth if an appropriate file server based on served path
        applyAuthIfMatch(builder, uri, serverApi.URI_FILES_BASE, ellevioCredentials)

        // The Range header is always sent, bytes=0- on a fresh download, and Connection: close
        // asks the server to drop the connection after this response.
        val request = builder.build()

        Log.d(TAG, "#dl starting - $uri, from $initialSize")
        client.newCall(request).enqueue(object : Callback {
            // Checks run in order: 416 on a resumed request, then any other non-success status,
            // then the Content-Range start position, and finally the copy. A 416 on a fresh
            // request counts as an ordinary HTTP error.
            private fun handleResponse(call: Call, response: Response) {
                // range not satisfiable
                if (response.code == 416 /* RANGE_NOT_SATISFIABLE */ && initialSize > 0) {
                    Log.e(TAG, "#dl http response: 416, restarting from scratch")

                    // invalid range: file is complete but checksum mismatch or request is invalid
                    // rewrite all, recreate file handle
                    cachedFile.close()
                    response.body?.close()
                    restartDownload(uri, expectedSize, targetFile)
                    return
                }
                // http error?
                if (!response.isSuccessful) {
                    cachedFile.close()
                    response.body?.close()
                    failDownload(uri, IOException("HTTP error ${response.code}: $response"), false)
                    return
                }

                // restart if Range does not match HTTP response Content-Range start position
                // accept if started from scratch
                var currentFile: FileOutputStream
                val responseContentRange = response.header("Content-Range")
                // The first component of the parse result is the start position and the third is
                // the total size. Without the header, the start is 0 and the total falls back to
                // Content-Length, then to expectedSize.
                val hangesRange = if (responseContentRange != null) parseContentRangeHeader(responseContentRange) else null
                val currentSize = hangesRange?.first ?: 0L
                val currentContent = hangesRange?.third ?: response.header("Content-Length")?.toLongOrNull() ?: expectedSize

                // received content from the start: rewrite the partial file
                if (currentSize != initialSize && currentSize == 0L) {
                    cachedFile.close()
                    try { currentFile = FileOutputStream(targetFile, false) }
                    catch (e: Exception) {
                        failDownload(uri, e, false)
                        return
                    }
                } else {
                    // received Range other than requested, just Range but not match?
                    if (currentSize != initialSize) {
                        Log.e(TAG, "#dl http range not match with content-range: ${currentSize}, ${initialSize}, restarting from scratch")
                        cachedFile.close()
                        restartDownload(uri, currentContent, targetFile)
                        return
                    }
                    currentFile = cachedFile
                }

                // notify new size, including already loaded
                Log.i(TAG, "#dl http response: ${response.code} - ${currentSize} of ${currentContent}")
                // The total becomes known here; until now performDownload had reset it to 0.
                updateState(uri) {
                    it.copy(
                        status = HttpFileDownload.Status.ACTIVE,
                        totalBytes = currentContent ?: 0, progressBytes = currentSize, failure = null
                    )
                }

                // stream to file
                val input = ProgressOutputStream(currentFile, true).withProgress(300) { progress ->
                    // @todo: sync, do smth w/ access to activeDownloads
                    val currentPosition = currentSize + progress
                    updateState(uri) { it.copy(progressBytes = currentPosition) }
                }
                val source = response.body?.byteStream()
                // A body-less response fails without retry bookkeeping. The retry entry is removed
                // only after this check, so a failure during the copy starts a fresh retry count.
                if (source == null) {
                    failDownload(uri, IOException("HTTP missing a body"), false)
                    input.close()
                    return
                }

                // once started ready for retries
                mutex.withLock { retryingDownloads.remove(uri) }

                // write to file stream
                use(source, input) { source, target ->
                    Log.i(TAG, "#dl copying")
                    // Copies until the body is exhausted. Any exception propagates to onResponse's
                    // catch and becomes a failDownload, and completeDownload runs only after a
                    // full copy.
                    target.sink().buffer().apply {
                        writeAll(source.source())
                        flush()
                    }
                    Log.i(TAG, "#dl copied")
                }

                // complete when all bytes are written successfully
                completeDownload(uri, cachedPartial, targetFile)
            }

            // Receives connection errors and cancellations; failDownload decides whether they are
            // retried.
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "#dl failure – $uri, $e")
                failDownload(uri, e, false)
            }

            // Routes any exception from handleResponse, including IO errors during the copy, into
            // failDownload.
            override fun onResponse(call: Call, response: Response) {
                try {
                    // @todo: what exception handling works here?
                    handleResponse(call, response)
                }
                catch (e: Throwable) {
                    Log.e(TAG, "#dl failure2 – $uri, $e")
                    failDownload(uri, e, false)
                }
            }
        })
    }

    // connectivity monitoring and retries

    private var isConnected: Boolean = connectivityMonitor.isConnected()

    // Acts only on a real change. A reconnect retries every pending entry at once, ignoring delays
    // and including those out of retries.
    private val connectivityListener = object: ConnectivityMonitor.Listener {
        override fun onConnectivityStateChanged(connected: Boolean) {
            if (isConnected != connected) {
                isConnected = connected
                if (isConnected) {
                    retryDownloads(true)
                }
            }
        }
    }

    // Kotlin runs initializers in declaration order, so isConnected and connectivityListener
    // already exist when registration happens here.
    init {
        connectivityMonitor.addListener(connectivityListener)
    }
}
