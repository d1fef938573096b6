/*
 * Runs place searches and loads place icons. Each search gets a new, increasing id, resets the
 * shared geoQueue and enqueues a nearby or text action on it. The queue is handed the notifier,
 * and PlacesApiNotifier passes each result with its id to every registered Listener, so callers
 * can discard stale answers. Icons are fetched one at a time on a single background thread and
 * kept in an in-memory cache by URL. After a failed download, further downloads pause for a
 * minute.
 */
package ellevio.geo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.pelmebex.talker.App
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import ellevio.classes.Listeners
import ellevio.classes.Storage
import ellevio.singletons.Log
import ellevio.utils.async
import ellevio.utils.isInternetAvailable
import ellevio.utils.uiThread

class PlacesApi :
    Storage<PlacesApi.Listener, PlacesApi.PlacesApiNotifier>(PlacesApiNotifier()) {

    companion object {
        private val TAG = PlacesApi::class.java.name

        /**
         * 60 * 1000 ms, one minute without icon downloads after a failure.
         */
        private val ICON_LOADER_ERROR_TIMEOUT = 60 * 1000L
    }

    interface Listener {
        fun onFoundPlaces(requestId: Long, location: LatLng, places: List<JsonPlace>)
        fun onNearbyPlaces(requestId: Long, location: LatLng, places: List<JsonPlace>)
    }

    class PlacesApiNotifier : Listeners<Listener>(), Listener {
        override fun onNearbyPlaces(requestId: Long, location: LatLng, places: List<JsonPlace>) {
            __listeners.forEach {
                it.onNearbyPlaces(requestId, location, places)
            }
        }

        override fun onFoundPlaces(requestId: Long, location: LatLng, places: List<JsonPlace>) {
            __listeners.forEach {
                it.onFoundPlaces(requestId, location, places)
            }
        }
    }

    /**
     * Filled only from the uiThread block in downloadIcon.
     */
    private val iconCache = mutableMapOf<String, Bitmap>()
    /**
     * One worker thread, so icon downloads run one after another in the order they were requested.
     */
    private val iconQueue: ExecutorService = Executors.newSingleThreadExecutor()

    private var nextRequestId = 0L
    /**
     * Zero means no failure yet, so the timeout check passes for the first download.
     */
    private var iconConnectionFailureTimeStamp = 0L

    /**
     * Never downloads: returns the cached bitmap for url, otherwise the given resource when it is
     * nonzero, otherwise the map's default marker.
     */
    fun getCacheIcon(url: String?, @DrawableRes defaultResId: Int): BitmapDescriptor {
        val bitmap = if (url.isNullOrEmpty()) null else iconCache[url]

        var descriptor: BitmapDescriptor? = if (bitmap == null)
            null
        else
            BitmapDescriptorFactory.fromBitmap(bitmap)

        if (descriptor == null && defaultResId != 0) {
            descriptor = BitmapDescriptorFactory.fromResource(defaultResId)
        }

        return descriptor ?: BitmapDescriptorFactory.defaultMarker()
    }

    fun downloadIcon(image: ImageView, url: String?, @DrawableRes defaultResId: Int) {
        // The default image is set first, so a recycled view does not keep the previous place's
        // icon.
        image.setImageResource(defaultResId)
        // The tag records which URL this view currently wants; the download checks it before
        // setting the bitmap, because the view may have been rebound in the meantime.
        image.tag = url
        if (url.isNullOrEmpty())
            return

        val bitmap = iconCache[url]
        if (bitmap != null) {
            image.setImageBitmap(bitmap)
            return
        }

        // After a failed download, skip further attempts until the timeout has passed
        async(iconQueue) {
            val bitmap = if (System.currentTimeMillis() - iconConnectionFailureTimeStamp > ICON_LOADER_ERROR_TIMEOUT
                &&  App.instance.isInternetAvailable()) {
                try {
                    // decodeStream returns null for data it cannot decode, and then nothing is
                    // cached or shown.
                    URL(url).openStream().use { BitmapFactory.decodeStream(it) }
                } catch (e: Exception) {
                    // Any exception, including a malformed URL, stamps the failure time, so every
                    // uncached icon stays on its default for the next 60 s; skipping for lack of
                    // network does not stamp it.
                    iconConnectionFailureTimeStamp = System.currentTimeMillis()
                    Log.e(
                        TAG,
                        "#downloadIcon exception: ${e.message}"
                    )
                    null
                }
            } else
                null

            if (bitmap != null) {
                // The cache and the view are touched only on the UI thread.
                uiThread {
                    iconCache[url] = bitmap
                    if (image.tag == url)
                        image.setImageBitmap(bitmap)
                }
            }
        }
    }

    /**
     * Only cancels the queue; the icon cache is kept.
     */
    override fun eraseAll() {
        cancelAll()
    }

    fun cancelAll() {
        geoQueue.reset(true)
    }

    fun searchNearby(location: LatLng): Long {
        // Post-increment, so the first request gets id 0 and each later one is one higher.
        val requestId = nextRequestId++
        cancelAll()
        geoQueue.enqueueAction(PlacesApiQueue.GoogleNearby(requestId, location))
        return requestId
    }

    fun searchText(location: LatLng, text: String): Long {
        val requestId = nextRequestId++
        cancelAll()
        geoQueue.enqueueAction(PlacesApiQueue.GoogleTextSearch(requestId, location, text))
        return requestId
    }

    fun getPlace(location: LatLng): JsonPlace? {
        // Looks up a place that the queue has cached under these exact coordinates; returns null
        // when there is none.
        return geoQueue.placesCache[location]
    }

    /**
     * Created on first use, so the first search, cancelAll or eraseAll builds the queue.
     */
    private val geoQueue by lazy {
        PlacesApiQueue(App.instance, notifier)
    }
}
