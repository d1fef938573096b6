/*
 * Holds one call-history row. bind stores the CallViewModel and fills the name, status, timestamp
 * and icons from it. The click, long-click and info-button listeners are set up at creation, read
 * that stored item and pass it, with the shown name, to the adapter's listener. Selection
 * highlighting and record visibility come from adapter state at bind time.
 */
package com.pelmebex.talker.main.master.calls.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelmebex.talker.R
import com.pelmebex.talker.main.master.calls.CallViewModel
import com.pelmebex.talker.main.master.calls.SipCallModel
import com.pelmebex.talker.main.master.calls.VideoCallModel

import ellevio.messenger.CallMessage
import ellevio.utils.applyRippleBackground
import ellevio.utils.colorById

import uy.kohesive.injekt.api.get
import uy.kohesive.injekt.injekt
import ellevio.messenger.ActiveCallStorage

class CallsHistoryItemView(itemView: View, private val adapter: CallsListAdapter) : RecyclerView.ViewHolder(itemView) {
    private var item: CallViewModel? = null
    private val name = itemView.findViewById<TextView>(R.id.name)
    private val icon = itemView.findViewById<ImageView>(R.id.icon)
    private val recordIcon = itemView.findViewById<ImageView>(R.id.record_icon)
    private val subtitle = itemView.findViewById<TextView>(R.id.subtitle)
    private val subtitleInfo = itemView.findViewById<TextView>(R.id.info)
    private val timestamp = itemView.findViewById<TextView>(R.id.timestamp)
    private val clirIcon = itemView.findViewById<ImageView>(R.id.clir_icon)
    private val infoButton = itemView.findViewById<ImageView>(R.id.info_button)

    /**
     * The listeners ignore clicks until bind has stored an item.
     */
    init {
        infoButton.setOnClickListener {
            val item = item
            if (item != null) {
                adapter.listener.onCallDetailsClick(item, name.text.toString())
            }
        }
        itemView.setOnClickListener {
            val item = item
            if (item != null) {
                adapter.listener.onCallClick(item, name.text.toString())
            }
        }
        itemView.setOnLongClickListener {
            val item = item
            if (item != null) {
                adapter.listener.onCallLongClick(item, name.text.toString())
            }
            // Returning true consumes the long press, so no ordinary click follows it.
            true
        }
    }

    fun bind(item: CallViewModel) {
        this.item = item
        val id = adapter.selectedCall
        // The row whose msgId equals the adapter's selectedCall gets the selected color; every
        // other row, including when nothing is selected, gets a ripple.
        if (id == null || id != item.msgId) {
            itemView.applyRippleBackground()
        } else {
            itemView.setBackgroundColor(itemView.colorById(R.color.master_selected_background))
        }
        when (item) {
            is SipCallModel -> {
                // update runs before topic and the other fields below are read.
                item.update(itemView.context, adapter.aggregatedBook, injekt.get<ActiveCallStorage>())
                clirIcon.visibility = if (item.clir != CallMessage.Clir.NONE) View.VISIBLE else View.GONE
            }
            is VideoCallModel -> {
                clirIcon.visibility = View.GONE
            }
        }
        name.text = item.topic
        // Missed calls use the first colour and all other calls the second.
        name.setTextColor((if (item.isMissed) 0xFFFF433D else 0xFF241923).toInt())

        subtitle.text = item.listDescription
        timestamp.text = item.listTimestamp
        subtitleInfo.visibility = View.GONE
        icon.setImageResource(item.statusIconResId)
        // The record image is replaced only when a resource id exists; the visibility below hides
        // any stale image when there is no record.
        item.record?.toImageResId()?.let {
            recordIcon.setImageResource(it)
        }
        // Records stay hidden unless the adapter allows seeing them.
        recordIcon.visibility = if (adapter.canSeeCallRecords && item.record != null) View.VISIBLE else View.GONE
    }

    /**
     * Inflates the row layout without attaching it, as RecyclerView requires.
     */
    constructor(parent: ViewGroup, adapter: CallsListAdapter) : this(
        LayoutInflater.from(parent.context).inflate(R.layout.view_calls_history_item, parent, false),
        adapter
    )
}
