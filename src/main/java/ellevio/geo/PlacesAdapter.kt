/*
 * Shows places returned by PlacesApi in a RecyclerView, with one trailing attribution row whenever
 * the list is non-empty. searchNearby and searchText start requests and remember the newest
 * request id. Results come back through placesApiListener, which is registered only while the
 * adapter is attached, and a result whose id is older than the newest one is dropped. Nearby
 * results are also kept in itemsNearby, so switchTo can bring them back without a new request. Row
 * taps and count changes go out through listener, and the scroll position is saved on detach and
 * restored on the next attach.
 */
package ellevio.geo

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.pelmebex.talker.R
import ellevio.singletons.Log
import ellevio.utils.RecyclerViewScrollPosition
import ellevio.utils.saveScrollPosition
import ellevio.utils.scrollToPosition

class PlacesAdapter(
    private val placesApi: PlacesApi,
    private val context: Context,
    var listener: Listener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private val TAG = PlacesAdapter::class.java.name
    }

    interface Listener {
        fun onPlaceClick(place: JsonPlace) {}
        fun onPlaceLongClick(place: JsonPlace) {}
        fun onPlaceCountChanged(count: Int) {}
    }

    /**
     * Id of the newest request; a response is applied only when its id is at least this value.
     */
    private var lastRequestId = 0L
    private var recyclerView: RecyclerView? = null
    private var savedScrollPosition: RecyclerViewScrollPosition? = null

    var items: List<JsonPlace> = listOf()
        private set

    /**
     * Last nearby result, kept even while a text search is shown so that switchTo(true) can
     * restore it.
     */
    private var itemsNearby: List<JsonPlace> = listOf()

    fun searchNearby(location: LatLng) {
        lastRequestId = placesApi.searchNearby(location)
        Log.p(TAG, "#searchNearby $lastRequestId, $location")
    }

    fun searchText(location: LatLng, text: String) {
        // A blank query sends nothing but still bumps the id, so a late answer to the previous
        // request counts as stale: lastRequestId 5 becomes 6, and a response carrying 5 is then
        // ignored.
        lastRequestId = if(text.isNotBlank())
            placesApi.searchText(location, text)
        else
            lastRequestId + 1
        Log.p(TAG, "#searchText $lastRequestId, $location, $text")
    }

    fun switchTo(nearby: Boolean) {
        Log.d(TAG, "#switchTo nearby=$nearby")
        // Switching away from nearby shows an empty list rather than earlier text results.
        items = if (nearby) itemsNearby else listOf()
        notifyDataSetChanged()
        listener.onPlaceCountChanged(items.size)
    }

    override fun getItemViewType(position: Int): Int {
        // The row just past the last place is the footer: with 3 places the count is 4, and
        // position 3 gets type 1.
        return if (position == items.size) 1 else 0
    }

    // One extra trailing row for the "powered by" footer when there are places
    override fun getItemCount(): Int {
        return if (items.isEmpty()) 0 else items.size + 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            1 -> {
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.view_place_powered_by_google, parent, false)
                PoweredByItemView(view)
            }
            else -> {
                val view =
                    LayoutInflater.from(context).inflate(R.layout.view_place_item, parent, false)
                PlaceItemView(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The footer row carries no data, so binding is skipped for it.
        if (position < items.size)
            (holder as? PlaceItemView)?.bind(items[position])
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
        // Posting defers the scroll until the RecyclerView has laid out its rows.
        savedScrollPosition?.also { scroll ->
            recyclerView.post { recyclerView.scrollToPosition(scroll) }
        }
        // The API listener is added here and removed on detach, so results that arrive while the
        // adapter is detached are not seen.
        placesApi.addListener(placesApiListener)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        placesApi.removeListener(placesApiListener)
        super.onDetachedFromRecyclerView(recyclerView)
        // -1 covers a layout manager that is not linear, or no fully visible row; in both cases
        // the position is still saved.
        val firstVisibleItem =
            (recyclerView.layoutManager as? LinearLayoutManager)?.findFirstCompletelyVisibleItemPosition()
                ?: -1
        // A list scrolled to the very top needs nothing restored, so the saved position is
        // cleared.
        savedScrollPosition = if (firstVisibleItem == 0)
            null
        else
            recyclerView.saveScrollPosition()
        this.recyclerView = null
    }

    private val placesApiListener = object : PlacesApi.Listener {
        override fun onNearbyPlaces(requestId: Long, location: LatLng, places: List<JsonPlace>) {
            Log.d(TAG, "#onNearbyPlaces size=${places.size}")
            // Stored before the staleness check, so nearby results are kept even when a newer text
            // search has superseded them.
            itemsNearby = places
            // Request ids only grow, so a smaller id means a newer request has been made since
            // this one.
            if (lastRequestId > requestId)
                return
            items = places
            notifyDataSetChanged()
            listener.onPlaceCountChanged(items.size)
        }

        override fun onFoundPlaces(requestId: Long, location: LatLng, places: List<JsonPlace>) {
            Log.d(TAG, "#onFoundPlaces size=${places.size}")
            if (lastRequestId > requestId)
                return
            items = places
            notifyDataSetChanged()
            listener.onPlaceCountChanged(items.size)
        }
    }

    inner class PoweredByItemView(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class PlaceItemView(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val placeIcon: ImageView
        private val placeName: TextView
        private val placeAddress: TextView

        /**
         * Null until the first bind, so a click before that does nothing.
         */
        private var item: JsonPlace? = null

        init {
            placeIcon = itemView.findViewById(R.id.place_icon)
            placeName = itemView.findViewById(R.id.place_name)
            placeAddress = itemView.findViewById(R.id.place_address)

            itemView.setOnClickListener {
                item?.also { listener.onPlaceClick(it) }
            }

            itemView.setOnLongClickListener {
                item?.also { listener.onPlaceLongClick(it) }
                // Returning true consumes the long press, so no normal click follows it.
                true
            }
        }

        fun bind(item: JsonPlace) {
            this.item = item
            // Without a name, the row shows the coordinates formatted by the
            // geo_latitude_longitude string.
            placeName.text = item.name
                ?: context.resources.getString(
                    R.string.geo_latitude_longitude,
                    item.latitude,
                    item.longitude
                )

            val address = item.address
            placeAddress.text =
                if (address.isNullOrEmpty()) {
                    context.resources.getString(
                        R.string.geo_latitude_longitude,
                        item.latitude,
                        item.longitude
                    )
                } else {
                    address
                }

            // The default drawable shows at once and is replaced once the icon bitmap is
            // available.
            placesApi.downloadIcon(
                placeIcon,
                item.icon,
                R.drawable.chat_map_location_nearme_active
            )
        }
    }
}
