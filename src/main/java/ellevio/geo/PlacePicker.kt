/*
 * Shares one location-update source among listeners and builds geo intents, geo strings and
 * distance text. Adding the first listener creates and connects a GeoApiClient. Its updates are
 * reposted to the main thread and sent to every listener. Removing the last listener disconnects
 * and drops that client. lastMyLocation uses the client's fused last location while it is
 * connected and otherwise asks LocationManager. The place returned by getPickedPlaceFromIntent is
 * kept, so the next picker intent opens on its viewport.
 */
package ellevio.geo

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.places.Place
import com.google.android.gms.maps.model.LatLng
import com.pelmebex.talker.App
import com.pelmebex.talker.R
import ellevio.classes.Listeners
import ellevio.singletons.Log
import ellevio.utils.hasPermission

/**
 * The lint check is silenced for the whole object; only lastMyLocation checks location permission
 * at runtime.
 */
@SuppressLint("MissingPermission")
object PlacePicker {

    private val TAG = PlacePicker::class.java.name

    private val uiHandler = Handler(Looper.getMainLooper())

    interface Listener {
        fun onMyLocationChanged(location: Location?)
    }

    private val listeners = Listeners<Listener>()

    /**
     * Posting to uiHandler makes every listener run on the main looper, whatever thread delivers
     * the update.
     */
    private val locationUpdateListener = LocationListener { location ->
        uiHandler.post {
            listeners.notify { onMyLocationChanged(location) }
        }
    }

    private fun connect() {

        apiClient = GeoApiClient(App.instance, locationUpdateListener)

        val client: GeoApiClient? = apiClient

        if (client != null) {
            client.connect()
        }
    }

    private var apiClient: GeoApiClient? = null
    private var lastPlace: Place? = null

    private fun disconnect() {

        val client: GeoApiClient? = apiClient

        if (client != null) {
            client.disconnect()
        }

        apiClient = null
    }

    /**
     * The client is created only while the set is empty, so later listeners share the connection
     * made for the first one.
     */
    fun addListener(listener: Listener) {
        if (listeners.isEmpty) {
            connect()
        }
        listeners.addListener(listener)
    }

    /**
     * Once the last listener leaves, the client is cleared, and lastMyLocation then falls back to
     * LocationManager.
     */
    fun removeListener(listener: Listener) {
        listeners.removeListener(listener)
        if (listeners.isEmpty) {
            disconnect()
        }
    }

    @Throws(GooglePlayServicesNotAvailableException::class, GooglePlayServicesRepairableException::class)
    fun intentGooglePickPlace(activity: Activity): Intent {

        val builder = com.google.android.gms.location.places.ui.PlacePicker.IntentBuilder()

        // A previously picked place narrows the picker to its viewport; without one, no bounds are
        // set.
        lastPlace?.viewport?.let {
            builder.setLatLngBounds(it)
        }

        return builder.build(activity)
    }

    /**
     * For example, 59.3,18.0 yields google.streetview:cbll=59.3,18.0, and the intent is limited to
     * the Maps package.
     */
    fun intentGoogleStreetView(latLng: LatLng) =
            Intent().apply {
                action = Intent.ACTION_VIEW
                data = Uri.parse("google.streetview:cbll=" + latLng.latitude + "," + latLng.longitude)
                setPackage("com.google.android.apps.maps")
            }

    /**
     * The result is stored even when null, which also clears the viewport used by
     * intentGooglePickPlace.
     */
    fun getPickedPlaceFromIntent(context: Context, intent: Intent): Place? {
        lastPlace = com.google.android.gms.location.places.ui.PlacePicker.getPlace(context, intent)
        return lastPlace
    }

    /**
     * Both present, 59.3,18.0 and "Main St" give geo:0,0?q=59.3,18.0(Main%20St). A null address
     * gives geo:59.3,18.0?q=my+street+address. A null latLng gives geo:0,0?q=Main%20St. Both null
     * equal GEO_MY_POSITION.
     */
    fun formatGeoString(latLng: LatLng?, address: String?): String {

        val latLngText = if (latLng == null) "0,0" else "${latLng.latitude},${latLng.longitude}"

        val addressText = if (address == null) "my+street+address" else Uri.encode(address)

        return if (latLng == null || address == null) {
            "geo:$latLngText?q=$addressText"
        } else {
            "geo:0,0?q=$latLngText($addressText)"
        }
    }

    fun formatGeoString(place: Place?) = formatGeoString(place?.latLng, place?.name?.toString())

    /**
     * The position before "?" is used unless it is empty or 0,0; otherwise the first q value up to
     * "&" or "(" is used. For example, geo:0,0?q=59.3,18.0(Main) gives 59.3,18.0. A single part
     * gives null, and non-numeric parts throw, which is logged and also returns null.
     */
    fun getLatLngFromUri(uri: String): LatLng? {

        return try {

            var position = uri.substringBefore("?").replaceFirst("geo:", "")
            var address = uri.substringAfter("?q=", "").substringBefore("&").substringBefore("(")
            if (address.isEmpty()) {
                address = uri.substringAfter("&q=", "").substringBefore("&").substringBefore("(")
            }

            val latLng = if (position.isNotEmpty() && position != "0,0") {
                position
            } else {
                address
            }.split(",", limit = 2)

            if (latLng.size == 2) {
                LatLng(latLng[0].toDouble(), latLng[1].toDouble())
            } else {
                null
            }

        } catch (e: Exception) {
            Log.e(TAG, "#getLatLngFromUri exception: ${e.message}")
            null
        }
    }

    /**
     * The distance is in metres. Above 1000 it is passed to geo_kilometer as a float (1500 becomes
     * 1.5). Otherwise it is truncated for geo_meter (999.7 becomes 999).
     */
    fun distanceAsString(context: Context, a: LatLng, b: LatLng): String {
        return try {
            val result = FloatArray(1)
            Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, result)
            if (result[0] > 1000f) {
                context.resources.getString(R.string.geo_kilometer, result[0] / 1000)
            } else {
                context.resources.getString(R.string.geo_meter, result[0].toInt())
            }
        } catch (e: Exception) {
            Log.e(TAG, e.message)
            ""
        }
    }

    /**
     * Fine or coarse permission is enough. The enabled providers are tried from last to first, and
     * the first non-null location wins. Null is returned without permission, when nothing is
     * known, or on any exception.
     */
    fun lastMyLocation(): Location? {

        try {

            if (hasPermission(App.instance, Manifest.permission.ACCESS_FINE_LOCATION)
                    || hasPermission(App.instance, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                val client = apiClient
                val googleApiClient: GoogleApiClient? = client?.googleApiClient

                if (googleApiClient != null && googleApiClient.isConnected) {
                    return LocationServices.FusedLocationApi.getLastLocation(googleApiClient)
                } else {

                    val locationManager = App.instance.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                    val providers = locationManager.getProviders(true)
                    var location:Location?

                    for (i in providers.size - 1 downTo 0) {
                        location = locationManager.getLastKnownLocation(providers[i])
                        if (location != null) return location
                    }
                }
            }

        } catch (e: Exception) {
            Log.e(TAG, "#lastMyLocation exception: ${e.message}")
        }

        return null
    }

    /**
     * This is the same string formatGeoString returns when both of its arguments are null.
     */
    const val GEO_MY_POSITION = "geo:0,0?q=my+street+address"
    const val PICKED_PLACE = "selected_place"
}
