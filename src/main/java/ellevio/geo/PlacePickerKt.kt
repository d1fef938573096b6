/*
 * Converts a nullable Location to a LatLng, passing null through.
 */
@file:JvmName("PlacePickerKt")

package ellevio.geo

import android.location.Location
import com.google.android.gms.maps.model.LatLng

fun Location?.toLatLng() = if (this==null) null else LatLng(latitude, longitude)
