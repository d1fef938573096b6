/*
 * Shows a video call as a card sheet row that uses the call history layout. viewHolder exposes the
 * ViewHolder constructor that takes a View, so the holder can be created by reflection.
 * onBindViewHolder then passes this item to bind(). bind() stores the sheet, item and listener
 * that the click handlers set up in init read later, and fills the views from the VideoCallModel.
 * Taps go to the adapter listener, while onItemAction ignores every action.
 */
package com.pelmebex.talker.settings.details

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import com.pelmebex.talker.main.master.calls.VideoCallModel
import java.lang.reflect.Constructor
import ellevio.messenger.AggregatedBook
import ellevio.ui.adapters.CardSheet
import ellevio.ui.adapters.CardSheetAdapter
import ellevio.ui.adapters.CardSheetItem
import ellevio.utils.FragmentWithResult
import ellevio.utils.applyRippleBackgroundIfClickable

class VideoCallCardSheetItem(
    val call: VideoCallModel,
    sheet: CardSheet,
    id: Int,
    aggregatedBook: AggregatedBook,
) : CallCardSheetItem(sheet, id, aggregatedBook) {

    /**
     * Returns the constructor that takes a single View, so ViewHolder must keep that signature.
     */
    override val viewHolder: Constructor<out RecyclerView.ViewHolder> get() = ViewHolder::class.java.getDeclaredConstructor(View::class.java)

    /**
     * Holders of any other type are skipped. canSeeCallRecords is always false here, so the record
     * icon stays hidden on this path.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, listener: CardSheetAdapter.Listener) {
        (holder as? ViewHolder)?.bind(sheet, this, false, listener)
    }

    override val itemViewType: Int get() = R.layout.view_calls_history_item

    override fun onItemAction(fragment: FragmentWithResult, action: Int) = Unit

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), CardSheetItem.ViewHolder {
        private val name: TextView = itemView.findViewById(R.id.name)
        private val icon: ImageView = itemView.findViewById(R.id.icon)
        private val recordIcon: ImageView = itemView.findViewById(R.id.record_icon)
        private val subtitle: TextView = itemView.findViewById(R.id.subtitle)
        private val callInfo: TextView = itemView.findViewById(R.id.info)
        private val timestamp: TextView = itemView.findViewById(R.id.timestamp)
        private val clirIcon: ImageView = itemView.findViewById(R.id.clir_icon)
        /**
         * These fields are null until the first bind(). The click handlers read them when a click
         * happens, so a rebound holder reports its newest item.
         */
        private var item: VideoCallCardSheetItem? = null
        private var listener: CardSheetAdapter.Listener? = null
        override var sheet: CardSheet? = null

        init {
            itemView.setOnClickListener {
                // A tap before bind() is dropped, and a long press returns false so it is not
                // consumed.
                val item = item ?: return@setOnClickListener
                val sheet = sheet ?: return@setOnClickListener
                listener?.onCardSheetItemClick(sheet, item, -1, it)
            }
            itemView.setOnLongClickListener {
                val item = item ?: return@setOnLongClickListener false
                val sheet = sheet ?: return@setOnLongClickListener false
                listener?.onCardSheetLongItemClick(sheet, item) ?: false
            }
            // The info button is hidden once, when the holder is created, and not on each bind.
            itemView.findViewById<View>(R.id.info_button).visibility = View.GONE
        }

        fun bind(sheet: CardSheet, item: VideoCallCardSheetItem, canSeeCallRecords:Boolean, listener: CardSheetAdapter.Listener) {
            this.sheet = sheet
            this.item = item
            this.listener = listener

            with(item.call) {
                name.text = topic
                subtitle.text = listDescription
                // Long descriptions are cut in the middle, so both ends stay visible.
                subtitle.ellipsize = TextUtils.TruncateAt.MIDDLE
                timestamp.text = listTimestamp

                callInfo.text = answeredInfo
                callInfo.isVisible = answeredInfo.isNotEmpty()

                icon.setImageResource(statusIconResId)

                recordIcon.isVisible = canSeeCallRecords && record != null
                // The CLIR icon is always hidden for video calls.
                clirIcon.isVisible = false

                // Clickable is set before the ripple helper runs, so the helper sees the final
                // state.
                itemView.isClickable = true
                itemView.applyRippleBackgroundIfClickable()
            }
        }
    }
}
