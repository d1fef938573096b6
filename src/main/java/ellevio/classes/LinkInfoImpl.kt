/*
 * Fetches the head of a web page on a background thread and turns its meta tags into a link
 * preview with a title, description and image URL, cached per normalized URL. A call to get
 * answers from the cache, or stores a blank placeholder, queues load on a single-thread executor
 * and later passes the result to listeners through the notifier on the UI thread. Requests made
 * while no listener is registered or the device is offline are parked in delayedUrls and retried
 * by checkDelayed, which addListener triggers. A shared image loader with the same connection
 * timeouts fetches the preview images.
 */
package ellevio.classes

import android.content.Context

import androidx.core.text.HtmlCompat

import com.pelmebex.talker.App
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.assist.QueueProcessingType
import com.nostra13.universalimageloader.core.download.BaseImageDownloader

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.nio.charset.Charset
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

import org.jsoup.Jsoup
import org.jsoup.nodes.Document

import ellevio.messenger.ConnectivityMonitor
import ellevio.messenger.LinkInfo
import ellevio.messenger.LinkInfo.Listener
import ellevio.messenger.TextMessage.Link
import ellevio.singletons.Log
import ellevio.singletons.UriUtils
import ellevio.utils.async
import ellevio.utils.takeIfNotEmpty
import ellevio.utils.uiThread

class LinkInfoImpl(
    private val connectivityMonitor: ConnectivityMonitor
) : Storage<Listener, LinkInfoNotifier>(LinkInfoNotifier()), LinkInfo {

    /**
     * Keyed by normalized URL. A Link with all-null fields marks a load in progress or one that
     * failed, and it is returned as it is until eraseAll clears it, so a failed URL is not fetched
     * again.
     */
    private val cache = mutableMapOf<String, Link>()
    /**
     * One worker thread, so page loads run one at a time in the order they were requested.
     */
    private val syncQueue = Executors.newSingleThreadExecutor()
    /**
     * URLs asked for while no listener was attached or the network was down; checkDelayed drains
     * them.
     */
    private val delayedUrls = mutableSetOf<String>()
    /**
     * Tries the og property, the og name, the twitter-prefixed name and then the bare name, in
     * that order. It takes the content attribute of the first match with HTML entities decoded; an
     * empty result or any exception gives null.
     */
    private fun findMetaTag(document: Document, property: String): String? {
        try {
            val values = document.select("meta[property='og:$property']").takeIfNotEmpty()
                ?: document.select("meta[name='og:$property']").takeIfNotEmpty()
                ?: document.select("meta[name='twitter:$property']").takeIfNotEmpty()
                ?: document.select("meta[name='$property']").takeIfNotEmpty()
            return values
                ?.firstOrNull()
                ?.attr("content")
                ?.let { textFromHtml(it) }
                ?.takeIfNotEmpty()
        } catch (e: Throwable) {
            Log.w(TAG, e.message)
            return null
        }
    }

    private fun textFromHtml(text: String): String {
        return HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_COMPACT).toString()
    }

    private fun patchUrl(path: String, uri: URL) =
        if (path.startsWith("//")) {
            uri.protocol + ":" + path
        } else if (path.startsWith("/")) {
            uri.protocol + "://" + uri.host + path
        } else path

    /**
     * Text of the first element matching the selector, used as the title fallback; null when it is
     * absent or empty.
     */
    private fun findTag(document: Document, tag: String): String? {
        return document
            .select(tag)
            .firstOrNull()
            ?.text()
            ?.let { textFromHtml(it) }
            ?.takeIfNotEmpty()
    }

    override fun addListener(listener: Listener) {
        super.addListener(listener)
        // A new listener means delayed URLs may now be loadable.
        checkDelayed()
    }

    /**
     * Returns a cached Link, or null when a fetch has just been started (the result arrives
     * through onGotLink), or a blank Link when the URL had to be delayed.
     */
    override fun get(url: String): Link? {
        if (url.isEmpty()) {
            return null
        }

        val normalizedUrl = UriUtils.normalizeScheme(url)
        // A hit includes the blank placeholder, so repeated calls during a fetch return it instead
        // of starting another fetch.
        cache[normalizedUrl]?.let {
            return it
        }

        return if (!notifier.__listeners.isEmpty() && connectivityMonitor.isConnected()) {
            // The placeholder is stored before queueing, so each URL is fetched only once.
            cache[normalizedUrl] = Link(normalizedUrl, null, null, null)
            async(syncQueue) {
                // All listeners may be gone by the time the task runs; the network work is skipped
                // then.
                if (notifier.__listeners.isEmpty()) {
                    return@async
                }
                // Allows up to three redirects.
                val link = load(normalizedUrl, AtomicInteger(3))
                uiThread {
                    if (link != null) {
                        // On failure the placeholder stays, and listeners still get a blank Link,
                        // so each started fetch ends in a notification.
                        cache[normalizedUrl] = link
                        Log.p(TAG, "#onGotLink ${link.title}, ${link.description}, ${link.preview_url} < $normalizedUrl")
                    }
                    // Keyed by the URL the caller asked for, even when a redirect changed the
                    // Link's own url.
                    notifier.notifyGotLink(normalizedUrl, link ?: Link(normalizedUrl, null, null, null))
                }
            }
            null
        } else {
            // Not cached, so the later get call from checkDelayed starts a real fetch.
            delayedUrls.add(normalizedUrl)
            Link(normalizedUrl, null, null, null)
        }
    }

    override fun eraseAll() {
        cache.clear()
    }

    /**
     * Follows redirects recursively while the shared counter lasts. Starting at 3, decrementAndGet
     * yields 2, 1 and 0 for three redirects and -1 on a fourth, which gives null.
     */
    private fun load(url: String, redirects: AtomicInteger): Link? {
        var urlConnection: HttpURLConnection? = null
        try {
            val uri = URL(url)
            urlConnection = uri.openConnection() as HttpURLConnection
            // Sets the connect and read timeouts.
            unsecureConnection(urlConnection)
            urlConnection.setRequestProperty("User-Agent", "facebookexternalhit/1.1")
            urlConnection.setRequestProperty("Accept", "*/*")

            when (urlConnection.responseCode) {
                HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_PARTIAL -> {
                    // ok
                }
                HttpURLConnection.HTTP_MOVED_TEMP, HttpURLConnection.HTTP_MOVED_PERM -> {
                    val location = urlConnection.getHeaderField("Location")
                    urlConnection.disconnect()
                    return if (redirects.decrementAndGet() >= 0) {
                        // A redirect without a Location header ends in null.
                        load(location ?: return null, redirects)
                    } else {
                        null
                    }
                }
                else -> {
                    // Other codes are only logged and reading goes on; for error codes
                    // getInputStream throws, so the catch returns null.
                    Log.w(TAG, "not supported http code: ${urlConnection.responseCode}")
                }
            }

            val text = StringBuffer()
            val charset = getConnectionCharset(urlConnection)
            val bufferedReader = BufferedReader(InputStreamReader(urlConnection.inputStream, charset), 512)
            var line = bufferedReader.readLine()
            while (line != null) {
                // Only the head is needed. The loop stops at the first line containing </head>, or
                // once the text is over 1,100,000 chars, and closes the markup so Jsoup gets a
                // whole document. For example, '<title>A</title></head><body>' is kept as
                // '<title>A</title></head><body></body></html>'.
                if (line.contains("</head>") || text.length > 1_100_000) {
                    text.append(line.substringBefore("</head>") + "</head><body></body></html>")
                    break
                }
                // readLine drops line breaks, so the lines are joined directly.
                text.append(line)
                line = bufferedReader.readLine()
            }
            bufferedReader.close()
            urlConnection.disconnect()

            val document = Jsoup.parse(text.toString())

            val title = findMetaTag(document,"title") ?: findTag(document, "title")
            val metaDescription = findMetaTag(document,"description")
            // not much sense to show duplicates
            val description = if (metaDescription == null || metaDescription == title) null else metaDescription
            val imageUrl = findMetaTag(document,"image")?.let {
                // uri is the URL of this hop, which after a redirect is the final location.
                patchUrl(it, uri)
            }
            return Link(url, title, description, imageUrl)

        } catch (e: Throwable) {
            urlConnection?.disconnect()
            Log.e(TAG, e.message)
            return null
        }
    }

    /**
     * For 'text/html; charset=UTF-8' this yields utf-8. Without charset= the whole header remains,
     * and forName throws on a name it cannot use; that case and an empty or missing header all
     * fall back to the platform default charset.
     */
    private fun getConnectionCharset(urlConnection: URLConnection): Charset {
        val contentType = urlConnection.contentType
        // charset included: text/html; charset=UTF-8
        val charsetName = contentType
            ?.substringAfter("charset=")
            ?.substringBefore(";")
            ?: ""

        try {
            if (charsetName.isNotEmpty()) {
                return Charset.forName(charsetName.lowercase(Locale.US))
            }
        } catch (ignored: Throwable) {
        }

        return Charset.defaultCharset()
    }

    /**
     * Runs only when something is delayed, a listener exists and the device is online, which are
     * the same conditions get needs to start a fetch.
     */
    override fun checkDelayed() {
        if (
            delayedUrls.isNotEmpty()
            && !notifier.__listeners.isEmpty()
            && connectivityMonitor.isConnected()
        ) {
            // Copies and clears the set before calling get, because get adds back any URL it still
            // can't start and must not change the set being iterated.
            delayedUrls.toList().also {
                delayedUrls.clear()
            }.forEach {
                get(it)
            }
        }
    }

    /**
     * Process-wide image loader for preview pictures. It uses three low-priority threads and
     * serves the newest request first. It always caches in memory and caches on disk unless
     * App.readOnly is set.
     */
    object PreviewLoader : ImageLoader() {
        fun prepare(context: Context): ImageLoader = this.apply {
            init(
                ImageLoaderConfiguration.Builder(context)
                    .threadPoolSize(3)
                    .threadPriority(Thread.MIN_PRIORITY + 2)
                    .tasksProcessingOrder(QueueProcessingType.LIFO)
                    .imageDownloader(PreviewImageDownloader(context))
                    .defaultDisplayImageOptions(DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisk(!App.readOnly)
                        .considerExifParams(true)
                        .build()
                    )
                    .build()
            )
        }

        /**
         * Applies the same 5-second timeouts to every image connection.
         */
        private class PreviewImageDownloader(context: Context) : BaseImageDownloader(context, TIMEOUT, TIMEOUT) {
            @Throws(IOException::class)
            override fun createConnection(url: String, extra: Any?): HttpURLConnection {
                return super.createConnection(url, extra).also { urlConnection ->
                    unsecureConnection(urlConnection)
                }
            }
        }
    }

    companion object {
        private const val TAG = "LinkInfoImpl"
        private const val TIMEOUT = 5000

        /**
         * Built when the companion is first initialised, so App.instance must be set by then.
         */
        val linkPreviewLoader = PreviewLoader.prepare(App.instance)

        /**
         * Sets the connect and read timeouts to TIMEOUT milliseconds; both page loads and image
         * downloads use it.
         */
        fun unsecureConnection(connection: HttpURLConnection) {
            connection.apply {
                connectTimeout = TIMEOUT
                readTimeout = TIMEOUT
            }
        }
    }
}
