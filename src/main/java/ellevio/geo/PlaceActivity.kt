/*
 * Base screen for Google Map views, with a "follow me" mode that keeps the camera on the user's
 * location; subclasses supply the layout, configureUI, defaultGeoPoint and handleIntent. onCreate
 * wires the toolbar, the touch and button handlers and requests the map, and the ready callback
 * stores it, restores the saved map type and zoom, then calls onConfigureMap and handleIntent.
 * Every camera animation started here raises isMapTransitioning and its callback lowers it, and
 * follow-me decisions check that counter. Location updates come from PlacePicker (between onStart
 * and onStop) and from the map's own my-location listener.
 */
package ellevio.geo

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.pelmebex.talker.R
import ellevio.config
import ellevio.singletons.Log
import ellevio.utils.TAG
import ellevio.utils.enableBackAction
import ellevio.utils.statusBarHeight

abstract class PlaceActivity(
        private val viewResourceId: Int
) : AppCompatActivity()
{
    /**
     * Registered in onStart and removed in onStop, so PlacePicker updates reach
     * onMyLocationChanged only while the activity is visible.
     */
    private val placeListener = object : PlacePicker.Listener {
        override fun onMyLocationChanged(location: Location?) {
            this@PlaceActivity.onMyLocationChanged(location)
        }
    }

    /**
     * Number of camera animations started but not yet finished or cancelled; zero means the camera
     * is idle.
     */
    var isMapTransitioning = 0
        private set
    protected var followMe: Boolean = false

    protected var map: GoogleMap? = null
    protected var mapPadding = Rect(0, 0, 0, 0)

    /**
     * Looked up on every access, so it is only valid once setContentView has run.
     */
    protected val mapFragment: TouchableMapFragment
        get() = fragmentManager.findFragmentById(R.id.map) as TouchableMapFragment

    protected val toolbar: Toolbar
        get() = findViewById<Toolbar>(R.id.toolbar)

    protected val fabMyLocation: FloatingActionButton
        get() = findViewById<FloatingActionButton>(R.id.fab_my_location)

    /**
     * Status bar height plus the theme's action bar height, in pixels: the map area hidden behind
     * the toolbar.
     */
    protected val mapPaddingTop: Int
        get() {
            val tv = TypedValue()
            theme.resolveAttribute(R.attr.actionBarSize, tv, true)
            return (statusBarHeight() +
                    TypedValue.complexToDimensionPixelSize(tv.data, resources.displayMetrics))
        }

    /**
     * True only in landscape, and only when the width exceeds 820dp or the screen size class is
     * large or bigger; a 900dp-wide screen in portrait gives false.
     */
    val isTabletLandscape: Boolean
        get() = ((resources.configuration.screenWidthDp > 820 ||
            (resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) &&
                resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(viewResourceId)

        setSupportActionBar(toolbar)

        val actionBar = supportActionBar
        actionBar?.title = resources.getString(R.string.geo_title)

        toolbar.enableBackAction(true)

        // A drag cancels any queued follow-me enable and posts disableFollowMe(null), which turns
        // following off without moving the camera; it does nothing until the map exists.
        mapFragment.setOnTouchListener { _, event ->
            event?.let {
                if (it.actionMasked == MotionEvent.ACTION_MOVE) {
                    fabMyLocation.removeCallbacks(enableFollowMeTask)
                    fabMyLocation.post {
                        map?.let {
                            disableFollowMe(null)
                        }
                    }
                }
            }
            true
        }

        mapFragment.getMapAsync(mapListener)

        // Top padding is the toolbar area plus a 16-unit margin; it is stored here but not passed
        // to the map in this class.
        mapPadding.top = mapPaddingTop + resources.getDimensionPixelSize(R.dimen.static_margin_16)

        // While an animation is running, enabling waits CAMERA_EVENT_DELAY (600 ms, longer than
        // the 500 ms animation), so the counter is likely back to zero and enableFollowMe can
        // apply a zoom step.
        fabMyLocation.setOnClickListener {
            if (isMapTransitioning > 0) {
                fabMyLocation.postDelayed(enableFollowMeTask, CAMERA_EVENT_DELAY)
            } else
                fabMyLocation.post(enableFollowMeTask)
        }

        configureUI(savedInstanceState)

        // Runs before the map is ready and again from onMapReady, so implementations must cope
        // with map being null.
        handleIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        PlacePicker.addListener(placeListener)
    }

    override fun onStop() {
        PlacePicker.removeListener(placeListener)
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_view_geo, menu)
        return true
    }

    /**
     * Saves the type in config so the next onMapReady restores it, and always returns true, so the
     * menu item counts as handled even if the write throws.
     */
    private fun setMapType(newType : Int): Boolean {
        try {
            config.ui.mapType = newType
            map?.mapType = newType
        } catch (ex: Exception) {
            Log.e(TAG,"#setMapType exception : ${ex.message}")
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Has no return, so after finish() the call still reaches super.onOptionsItemSelected.
            android.R.id.home -> finish()
            R.id.action_mode_standard -> return setMapType(GoogleMap.MAP_TYPE_NORMAL)
            R.id.action_mode_satellite -> return setMapType(GoogleMap.MAP_TYPE_SATELLITE)
            R.id.action_mode_hybrid -> return setMapType(GoogleMap.MAP_TYPE_HYBRID)
        }
        return super.onOptionsItemSelected(item)
    }

    abstract fun configureUI(savedInstanceState: Bundle?)

    open fun onConfigureMap(map: GoogleMap) {
    }

    /**
     * When the target is the user's location, each call moves the truncated zoom by ZOOM_STEP in
     * zoomDirection, clamps it to [max(map min, 6), min(map max, 19)] and reverses direction at a
     * limit. From 17.6 going up: 17+2=19 hits the maximum and flips to -1; later calls give 17, 15
     * … 7, then 5 clamps to 6 and flips back. Other targets get at least ZOOM_DEFAULT, and with no
     * map the result is ZOOM_DEFAULT.
     */
    protected open fun calcZoom(latLng: LatLng) : Float {
        map?.let {
            if (myLocationGeoPoint() == latLng) {
                var zoom: Float = (it.cameraPosition.zoom.toInt() + (zoomDirection * ZOOM_STEP))
                val max = Math.min(it.maxZoomLevel, ZOOM_MAXIMUM)
                val min = Math.max(it.minZoomLevel, ZOOM_MINIMUM)

                if (zoom < min)
                    zoom = min
                else if (zoom > max)
                    zoom = max

                // Compared after clamping, so landing exactly on a limit also flips the direction.
                if (zoom == min)
                    zoomDirection = 1
                else if (zoom == max)
                    zoomDirection = -1

                return zoom
            } else {
                return if (it.cameraPosition.zoom < ZOOM_DEFAULT)
                    ZOOM_DEFAULT
                else
                    it.cameraPosition.zoom
            }
        }
        return ZOOM_DEFAULT
    }

    /**
     * The first press only swaps the icon and pans; later presses while already following and with
     * the camera idle also cycle the zoom through calcZoom.
     */
    open fun enableFollowMe() {
        if (!followMe) {
            fabMyLocation.setImageResource(R.drawable.chat_map_view_location_active)
        }

        val geoPoint = myLocationGeoPoint()
        val newZoom = if (followMe && isMapTransitioning == 0) calcZoom(geoPoint) else null
        followMe = true
        moveCameraToPoint(geoPoint, newZoom)
    }

    /**
     * A map tap passes the tapped point and the camera pans there; a drag passes null and the
     * camera stays put.
     */
    open fun disableFollowMe(newGeoPoint: LatLng?) {
        if (followMe) {
            fabMyLocation.setImageResource(R.drawable.chat_map_view_location)
        }
        followMe = false
        newGeoPoint?.let {
            moveCameraToPoint(it)
        }
    }

    abstract fun defaultGeoPoint(): LatLng
    /**
     * Animates the map to the point, also zooming to newZoom when it is provided
     */
    protected open fun moveCameraToPoint(latLng: LatLng, newZoom: Float? = null) {
        try {
            map?.let {
                // Raised before animateCamera; cameraAnimationListener lowers it again on finish
                // or cancel.
                isMapTransitioning++
                newZoom?.let { zoom ->
                    it.animateCamera(
                            CameraUpdateFactory.newLatLngZoom(latLng, zoom), CAMERA_ANIMATION_TIMEOUT, cameraAnimationListener
                    )
                } ?: run {
                    it.animateCamera(
                            CameraUpdateFactory.newLatLng(latLng), CAMERA_ANIMATION_TIMEOUT, cameraAnimationListener
                    )
                }
            }
        } catch (ex: Exception) {
            Log.e(TAG,"#moveCameraToPoint exception: ${ex.message}")
        }
    }

    protected open fun moveCameraToBounds(bounds: LatLngBounds) {
        try {
            map?.let {
                isMapTransitioning++
                it.animateCamera(
                        CameraUpdateFactory.newLatLngBounds(
                                bounds,
                                resources.getDimensionPixelSize(R.dimen.geo_padding)
                        ),
                        CAMERA_ANIMATION_TIMEOUT,
                        cameraAnimationListener
                )
            }
        } catch (ex: Exception) {
            // animateCamera threw, so no callback brings the counter back down
            isMapTransitioning--
            Log.e(TAG,"#moveCameraToBounds exception: ${ex.message}")
        }
    }

    /**
     * Uses PlacePicker's last fix, or the subclass's default point when that fix converts to null.
     */
    fun myLocationGeoPoint() = PlacePicker.lastMyLocation().toLatLng() ?: defaultGeoPoint()

    open fun onMyLocationChanged(location: Location?) {
        // Updates during an animation are ignored so they don't interrupt it, and they pan without
        // changing zoom.
        if (followMe && location != null && isMapTransitioning == 0)
            moveCameraToPoint(LatLng(location.latitude, location.longitude))
    }

    abstract fun handleIntent(intent: Intent)

    /**
     * Either 1 or -1; calcZoom flips it at the zoom limits.
     */
    protected var zoomDirection = 1

    /**
     * Removing its own pending posts first collapses a delayed run and an immediate run into one
     * enableFollowMe.
     */
    protected val enableFollowMeTask = object : Runnable {
        override fun run() {
            fabMyLocation.removeCallbacks(this)
            enableFollowMe()
        }
    }

    /**
     * Each animation ends in exactly one of these callbacks, which keeps the counter balanced.
     */
    private val cameraAnimationListener = object : GoogleMap.CancelableCallback {
        override fun onFinish() {
            isMapTransitioning--
        }

        override fun onCancel() {
            isMapTransitioning--
        }
    }

    private val mapListener = object : OnMapReadyCallback {
        override fun onMapReady(googleMap: GoogleMap) {
            map = googleMap

            val mapConfig = config.ui

            googleMap.mapType = mapConfig.mapType
            try {
                // This can throw when location permission is missing; the error is logged and the
                // map works without the my-location layer.
                googleMap.isMyLocationEnabled = true
            } catch (ex: Exception) {
                Log.e(TAG,"#isMyLocationEnabled exception: ${ex.message}");
            }
            googleMap.uiSettings.isMapToolbarEnabled = false
            // The built-in location button is hidden because fabMyLocation takes its place.
            googleMap.uiSettings.isMyLocationButtonEnabled = false
            googleMap.uiSettings.isCompassEnabled = true
            googleMap.uiSettings.isIndoorLevelPickerEnabled = true

            // Restores the zoom last saved by the camera-idle listener below.
            googleMap.moveCamera(CameraUpdateFactory.zoomTo(mapConfig.mapZoom))

            googleMap.setOnMapClickListener { latLng -> disableFollowMe(latLng) }
            googleMap.setOnCameraIdleListener { mapConfig.mapZoom = googleMap.cameraPosition.zoom }
            googleMap.setOnMyLocationChangeListener {
                this@PlaceActivity.onMyLocationChanged(it)
            }

            onConfigureMap(googleMap)

            // Runs the intent again now that map is set, so camera moves requested by the intent
            // can take effect.
            handleIntent(intent)
        }
    }

    companion object {
        /**
         * The animation length in milliseconds; CAMERA_EVENT_DELAY is set slightly longer.
         */
        const val CAMERA_ANIMATION_TIMEOUT = 500
        const val CAMERA_EVENT_DELAY: Long = 600
        const val ZOOM_MINIMUM = 6.0f
        const val ZOOM_MAXIMUM = 19.0f
        const val ZOOM_DEFAULT = 17.0f
        const val ZOOM_NEARBY = 16.0f
        const val ZOOM_STEP = 2.0f

        /**
         * Builds a view intent limited to the Google Maps package, so it can only be resolved
         * where that app is installed.
         */
        fun intentShowPlaceWithGoogle(geo: String = "geo:0,0?q=my+street+address"): Intent
        {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(geo)
            intent.`package` = "com.google.android.apps.maps"
            return intent
        }

        fun intentRouteWithGoogle(targetPoint: LatLng): Intent
        {
            val intent = Intent(Intent.ACTION_VIEW)
            // LatLng(59.33, 18.06) becomes "google.navigation:q=59.33,18.06".
            intent.data = Uri.parse("google.navigation:q=${targetPoint.latitude},${targetPoint.longitude}")
            intent.`package` = "com.google.android.apps.maps"
            return intent
        }
    }
}
