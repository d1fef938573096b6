/*
 * Card-sheet row that shows one SIP call history entry and offers a call back on action. The
 * adapter builds the ViewHolder reflectively through its View constructor, then onBindViewHolder
 * hands it the sheet, the item and the listener. bind refreshes the call model from the address
 * book and active call storage before filling the views. Click and long-click listeners are set
 * once in init and read whichever item was bound last, so they do nothing until bind has run.
 */
package com.pelmebex.talker.settings.details

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelmebex.talker.R
import com.pelmebex.talker.main.master.calls.SipCallModel

import java.lang.reflect.Constructor

import ellevio.messenger.ActiveCallStorage
import ellevio.messenger.AggregatedBook
import ellevio.messenger.CallMessage
import ellevio.singletons.Metrica
import ellevio.ui.adapters.CardSheet
import ellevio.ui.adapters.CardSheetAdapter
import ellevio.ui.adapters.CardSheetItem
import ellevio.ui.dialogs.CallOptionsDialog
import ellevio.utils.applyRippleBackgroundIfClickable
import ellevio.utils.FragmentWithResult

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class SipCallCardSheetItem(
    val call: SipCallModel, sheet: CardSheet, id: Int,
    aggregatedBook: AggregatedBook,
) : CallCardSheetItem(sheet, id, aggregatedBook) {

    override val itemViewType: Int get() {
        return R.layout.view_calls_history_item
    }

    override val viewHolder: Constructor<out RecyclerView.ViewHolder>
        get() = ViewHolder::class.java.getDeclaredConstructor(View::class.java)

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        listener: CardSheetAdapter.Listener,
    ) {
        // Passing false for canSeeCallRecords keeps the record icon hidden on this path.
        if (holder is ViewHolder) holder.bind(sheet, this, false, listener, aggregatedBook)
    }

    override fun onItemAction(
        fragment: FragmentWithResult,
        action: Int,
    ) {
        // No dialog opens for calls whose CLIR is REMOTE; every other value, including NONE, goes
        // on to the call options.
        if (call.clir == CallMessage.Clir.REMOTE) return
        CallOptionsDialog.call(
            fragment, call.displayNumberP2P, Metrica.MetricaEvent.CONTACT
        )
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view), CardSheetItem.ViewHolder {
        private val name: TextView = itemView.findViewById(R.id.name)
        private val icon: ImageView = itemView.findViewById(R.id.icon)
        private val recordIcon: ImageView = itemView.findViewById(R.id.record_icon)
        private val subtitle: TextView = itemView.findViewById(R.id.subtitle)
        private val callInfo: TextView = itemView.findViewById(R.id.info)
        private val timestamp: TextView = itemView.findViewById(R.id.timestamp)
        private val clirIcon: ImageView = itemView.findViewById(R.id.clir_icon)
        private var item: SipCallCardSheetItem? = null
        private var listener: CardSheetAdapter.Listener? = null
        override var sheet: CardSheet? = null

        init {
            // The position is passed as -1, so the listener gets no adapter position from this
            // row.
            itemView.setOnClickListener { v ->
                item?.let { item ->
                    sheet?.let { sheet ->
                        listener?.onCardSheetItemClick(sheet, item, -1, v)
                    }
                }
            }
            // Returns false, leaving the long press unconsumed, when nothing is bound or no
            // listener handles it.
            itemView.setOnLongClickListener {
                item?.let { item ->
                    sheet?.let { sheet ->
                        listener?.onCardSheetLongItemClick(sheet, item) == true
                    }
                } ?: false
            }
            // The info button from the shared layout is never shown for this row.
            itemView.findViewById<View>(R.id.info_button).visibility = View.GONE
        }

        fun bind(sheet: CardSheet, item: SipCallCardSheetItem, canSeeCallRecords: Boolean, listener: CardSheetAdapter.Listener, aggregatedBook: AggregatedBook) {
            this.sheet = sheet
            this.item = item
            this.listener = listener
            val call = item.call
            // The model is updated on every bind, so the topic, descriptions and icons reflect the
            // current book and active calls.
            call.update(itemView.context, aggregatedBook, Injekt.get<ActiveCallStorage>())
            name.text = call.topic
            subtitle.text = call.listDescription
            subtitle.ellipsize = TextUtils.TruncateAt.MIDDLE
            timestamp.text = call.listTimestamp
            callInfo.text = call.answeredInfo
            // The info line collapses when answeredInfo is empty.
            callInfo.visibility = if (call.answeredInfo.isNotEmpty()) View.VISIBLE else View.GONE
            icon.setImageResource(call.statusIconResId)
            recordIcon.visibility = if (canSeeCallRecords && call.record != null) View.VISIBLE else View.GONE
            // Any CLIR value other than NONE shows the icon.
            clirIcon.visibility = if (call.clir == CallMessage.Clir.NONE) View.GONE else View.VISIBLE


            // This is set before the ripple is applied, because the ripple helper depends on the
            // view being clickable.
            itemView.isClickable = true
            itemView.applyRippleBackgroundIfClickable()
        }
    }
}
