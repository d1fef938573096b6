/*
 * Shows a geolocation message as a fixed-width bubble holding a map preview, a place name and an
 * optional address. The map block is inflated from a view stub on the first bind, and inflation
 * requests the GoogleMap asynchronously. The map may arrive before or after bindContent runs, so
 * both paths call setMapLocation. That method acts only once both map and latLng are set. unbind
 * clears the map and blanks its type so a recycled holder shows nothing stale.
 */
package com.pelmebex.talker.main.details.chat.messages

import android.view.View
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.pelmebex.talker.App
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ChatMessageGeoBlockBinding
import com.pelmebex.talker.databinding.ChatMessageTemplateBinding
import com.pelmebex.talker.main.details.chat.MessagesAdapter
import ellevio.messenger.GeolocationMessage
import ellevio.utils.dpToPx

class ComplexGeoMessageView(
    binding: ChatMessageTemplateBinding,
    adapter: MessagesAdapter
) : ComplexMessageView<GeolocationMessage>(binding, adapter) {

    private var geoBinding: ChatMessageGeoBlockBinding? = null
    /**
     * Null until the async map callback fires, and kept across rebinds of this holder.
     */
    private var map: GoogleMap? = null
    private var latLng: LatLng? = null
    /**
     * The click handlers read item when the click happens, so they report whichever message is
     * bound at that moment. placePreview is passed as the clicked view.
     */
    private val onMapReadyCallback = OnMapReadyCallback { googleMap ->
        map = googleMap
        MapsInitializer.initialize(App.instance)
        setMapLocation()
        map?.setOnMapClickListener {
            item?.let { item ->
                geoBinding?.run {
                    adapter.internalListener.onListItemClick(item, placePreview)
                }
            }
        }
        map?.setOnMapLongClickListener {
            item?.let { item ->
                geoBinding?.run {
                    adapter.internalListener.onListItemLongClick(item, placePreview)
                }
            }
        }
    }

    override fun bindContent() {
        val message = item ?: return
        val view = getView() ?: return

        val fixedWidth = view.roundView.resources.getDimensionPixelSize(R.dimen.msg_geo_fixed_width)
        // The width is the bubble's horizontal padding plus the fixed width. For example, padding
        // of 12 px on each side and a 200 px dimension gives 224 px.
        binding.bubble.layoutParams = binding.bubble.layoutParams.apply {
            width = binding.bubble.paddingStart + fixedWidth + binding.bubble.paddingEnd
        }
        // This runs after getView, so it overrides the 216 dp limit set during inflation.
        binding.chatMessageReactions.setMaxWidth(fixedWidth)

        with(message.data) {
            latLng = LatLng(lat, long)

            val location = itemView.resources.getString(R.string.geo_latitude_longitude, lat, long)
            // Falls back to the formatted coordinates when the name is null or empty.
            view.placeName.text = if (name.isNullOrEmpty()) location else name

            if (address.isNullOrEmpty()) {
                view.placeAddress.visibility = View.GONE
            } else {
                view.placeAddress.text = address
                view.placeAddress.visibility = View.VISIBLE
            }
        }

        setMapLocation()
    }

    override fun unbind(recycle: Boolean) {
        // clear() removes the marker that setMapLocation adds on each call, so markers do not pile
        // up across rebinds. MAP_TYPE_NONE is reset to NORMAL on the next setMapLocation.
        super.unbind(recycle)
        map?.run {
            clear()
            mapType = GoogleMap.MAP_TYPE_NONE
        }
    }

    private fun setMapLocation() {
        val googleMap = map ?: return
        val location = latLng ?: return
        // Jumps straight to the point at zoom level 13, with no animation.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 13f))
        googleMap.addMarker(MarkerOptions().position(location))
        googleMap.uiSettings.apply {
            isMapToolbarEnabled = false
            isZoomControlsEnabled = false
        }
        googleMap.mapType = GoogleMap.MAP_TYPE_NORMAL
    }

    private fun getView(): ChatMessageGeoBlockBinding? {
        return geoBinding ?: run {
            binding.chatMessageGeoBlock.viewStub?.setOnInflateListener { _, inflated ->
                geoBinding = ChatMessageGeoBlockBinding.bind(inflated)
                geoBinding?.run {
                    binding.chatMessageReactions.setMaxWidth(dpToPx(216))
                    roundView.cornerRadius = roundView.resources.getDimensionPixelSize(R.dimen.rounded_image_radius)
                    placePreview.run {
                        // The map view gets onCreate with no saved state before the map is
                        // requested.
                        onCreate(null)
                        getMapAsync(onMapReadyCallback)
                    }
                }
            }
            binding.chatMessageGeoBlock.viewStub?.inflate()
            geoBinding
        }
    }
}
