/*
 * Wraps a Google Play services client that exposes the Places geo data, place detection and fused
 * location APIs, and forwards location fixes to the listener passed in. Calling connect() starts
 * an asynchronous connection; once it succeeds the callback logs each API's status and begins
 * location updates. disconnect() removes the updates before closing the client. Connection
 * failures, suspensions and location errors are only logged, never reported to callers.
 */
package ellevio.geo

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.os.Bundle
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.places.Places
import ellevio.singletons.Log
import ellevio.utils.hasPermission

class GeoApiClient(context: Context, private val locationUpdateListener: LocationListener) {
    val googleApiClient: GoogleApiClient = GoogleApiClient.Builder(context)
            .addApi(Places.GEO_DATA_API)
            .addApi(Places.PLACE_DETECTION_API)
            .addApi(LocationServices.API)
            .addOnConnectionFailedListener { result -> Log.i(TAG, "#onConnectionFailed $result") }
            .addConnectionCallbacks(object : GoogleApiClient.ConnectionCallbacks {
                // Runs after connect() succeeds, so the isConnected check in startLocationUpdates
                // passes here and updates start without another call.
                override fun onConnected(connectionHint: Bundle?) {
                    logApiStatus()
                    startLocationUpdates()
                }

                override fun onConnectionSuspended(cause: Int) {
                    Log.i(TAG, "#onConnectionSuspended $cause")
                }
            })
            .build()

    fun connect() = googleApiClient.connect()

    fun disconnect(){
        // Removing updates goes through googleApiClient, so it runs before the client is
        // disconnected.
        stopLocationUpdates()
        googleApiClient.disconnect()
    }

    fun startLocationUpdates() {
        // If the client is not connected or neither location permission is granted, the call does
        // nothing and gives no signal, so calling it before connect() has no effect.
        if (googleApiClient.isConnected
                && (hasPermission(googleApiClient.context, ACCESS_FINE_LOCATION)
                || hasPermission(googleApiClient.context, ACCESS_COARSE_LOCATION))) {
            try {
                LocationServices.FusedLocationApi.requestLocationUpdates(
                        googleApiClient,
                        LocationRequest().apply {
                            // Times are in milliseconds: about one fix every 10 s, but fixes
                            // arriving as often as every 1 s are accepted.
                            interval = 10000
                            fastestInterval = 1000
                            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                        },
                        locationUpdateListener)
                // location updates below wait... use last known position immediately
                LocationServices.FusedLocationApi.getLastLocation(googleApiClient)?.let { locationUpdateListener.onLocationChanged(it) }
            } catch (e: Exception){
                // Any exception, including a permission error, is logged and swallowed, so the
                // caller cannot tell that updates did not start.
                Log.e(TAG, "#startLocationUpdates exception: ${e.message}")
            }
        }
    }

    fun stopLocationUpdates() {
        // Unlike startLocationUpdates, this checks only permissions and not the connection; any
        // failure ends in the catch below.
        if (hasPermission(googleApiClient.context, ACCESS_FINE_LOCATION)
                || hasPermission(googleApiClient.context, ACCESS_COARSE_LOCATION)) {
            try {
                LocationServices.FusedLocationApi.removeLocationUpdates(
                        googleApiClient,
                        locationUpdateListener)!!
            } catch (e: Exception){
                Log.e(TAG, "#stopLocationUpdates exception: ${e.message}")
            }
        }
    }

    /**
     * Logs the connection result of each of the three APIs added to the builder.
     */
    private fun logApiStatus() {
        Log.i(TAG, "#onConnected GEO_DATA_API: ${googleApiClient.getConnectionResult(Places.GEO_DATA_API)}")
        Log.i(TAG, "#onConnected PLACE_DETECTION_API: ${googleApiClient.getConnectionResult(Places.PLACE_DETECTION_API)}")
        Log.i(TAG, "#onConnected LocationServices.API: ${googleApiClient.getConnectionResult(LocationServices.API)}")
    }

    companion object {
        private const val TAG = "GeoApiClient"
    }
}
