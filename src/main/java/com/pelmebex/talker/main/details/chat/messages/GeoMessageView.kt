/*
 * Shows a geolocation chat message as a place name, an optional address and a small map preview.
 * The MapView is created in init and its GoogleMap arrives later through an async callback, while
 * bind stores the coordinates in latLng. Both paths call setMapLocation, which acts only once both
 * map and latLng are set, so whichever comes last positions the camera. unbind clears the map and
 * blanks its type, and the next setMapLocation sets it back to normal. Map taps and long taps go
 * to the adapter's listener with the message bound at that moment.
 */
package com.pelmebex.talker.main.details.chat.messages

import android.view.View
import android.widget.TextView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.pelmebex.talker.App
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.chat.MessagesAdapter
import ellevio.messenger.GeolocationMessage
import ellevio.ui.elements.RoundedFrameLayout
import ellevio.utils.dpToPx

class GeoMessageView(itemView: View, adapter: MessagesAdapter) : BaseMessageView<GeolocationMessage>(itemView, adapter) {
    companion object {
        const val INCOMING_LAYOUT_ID = R.layout.view_chat_geo_message_incoming
        const val OUTGOING_LAYOUT_ID = R.layout.view_chat_geo_message_outgoing
    }

    private val roundView = itemView.findViewById<RoundedFrameLayout>(R.id.round_view)

    private val placeName = itemView.findViewById<TextView>(R.id.place_name)
    private val placeAddress = itemView.findViewById<TextView>(R.id.place_address)
    private val placePreview = itemView.findViewById<MapView>(R.id.place_preview)

    /**
     * Null until the async callback fires, so every use goes through a safe call.
     */
    private var map: GoogleMap? = null

    private val onMapReadyCallback =
            OnMapReadyCallback {
                map = it
                MapsInitializer.initialize(App.instance)
                setMapLocation()
                // The listeners read item at click time, so after recycling they report the newly
                // bound message, not the one bound when the map arrived.
                map?.setOnMapClickListener {
                    item?.also {
                        adapter.internalListener.onListItemClick(it, placePreview)
                    }
                }
                map?.setOnMapLongClickListener {
                    item?.also {
                        adapter.internalListener.onListItemLongClick(it, placePreview)
                    }
                }
            }

    init {
        timeIsLight = true
        reactions?.maxWidth = dpToPx(216)
        roundView.cornerRadius = roundView.resources.getDimensionPixelSize(R.dimen.rounded_image_radius)
        // MapView needs onCreate before getMapAsync; null means there is no saved state to
        // restore.
        placePreview.onCreate(null)
        placePreview.getMapAsync(onMapReadyCallback)
    }

    /**
     * Set by bind and read by setMapLocation; null until the first bind.
     */
    private var latLng: LatLng? = null


    override fun bind(item: GeolocationMessage, position: Int) {
        super.bind(item, position)
        with(item.data) {
            latLng = LatLng(lat, long)
            // Fallback label built from the coordinates with a format string resource.
            val default = itemView.resources.getString(R.string.geo_latitude_longitude, lat, long)
            // For example, a null or empty name shows the coordinate string instead.
            placeName.text = if (name.isNullOrEmpty()) default else name
            if (address.isNullOrEmpty()) {
                // GONE rather than INVISIBLE, so an empty address takes no space in the layout.
                placeAddress.visibility = View.GONE
            } else {
                placeAddress.text = address
                placeAddress.visibility = View.VISIBLE
            }
        }
        setMapLocation()
    }

    override fun unbind(recycle: Boolean) {
        super.unbind(recycle)
        // clear removes the old marker so it does not remain on the next message; MAP_TYPE_NONE
        // stops tiles being drawn until setMapLocation restores MAP_TYPE_NORMAL.
        map?.apply {
            clear()
            mapType = GoogleMap.MAP_TYPE_NONE
        }
    }

    private fun setMapLocation() {
        map?.apply {
            // Zooms to level 13 on the point, adds one marker, and turns off the toolbar and zoom
            // buttons.
            latLng?.also { latLng ->
                moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13f))
                addMarker(MarkerOptions().position(latLng))
                uiSettings.isMapToolbarEnabled = false
                uiSettings.isZoomControlsEnabled = false
                mapType = GoogleMap.MAP_TYPE_NORMAL
            }
        }
    }
}
