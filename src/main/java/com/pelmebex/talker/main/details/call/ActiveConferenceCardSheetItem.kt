/*
 * Renders the active-call card in a card sheet. The item carries the icon, start time, duration
 * text and action label, and its nested ViewHolder draws them. Binding stores the item and
 * listener on the holder, and the button handler reads them when tapped to report the click to the
 * adapter listener.
 */
package com.pelmebex.talker.main.details.call

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.pelmebex.talker.R

import ellevio.singletons.Clock
import ellevio.ui.adapters.CardSheet
import ellevio.ui.adapters.CardSheetAdapter
import ellevio.ui.adapters.CardSheetItem
import ellevio.ui.elements.OperationButton
import ellevio.utils.setOnClickOnceListener

internal class ActiveConferenceCardSheetItem(val sheet: CardSheet,
                                             @DrawableRes val icon: Int,
                                             val youAreJoined: Boolean,
                                             val startAt: Long,
                                             val duration: String,
                                             val actionText: String) : CardSheetItem {
    override val id get() = -1
    /**
     * Gives the adapter the holder's constructor that takes a View, not a holder instance.
     */
    override val viewHolder get() = ViewHolder::class.java.getDeclaredConstructor(View::class.java)
    /**
     * The layout resource id doubles as the view type.
     */
    override val itemViewType get(): Int = R.layout.view_call_details_active

    /**
     * The safe cast leaves a holder of any other class unbound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, listener: CardSheetAdapter.Listener) {
        (holder as? ViewHolder)?.bind(this, listener)
    }

    internal class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val icon = view.findViewById<ImageView>(R.id.icon)!!
        private val startAt = view.findViewById<TextView>(R.id.startAt)!!
        private val durationContainer = view.findViewById<View>(R.id.durationContainer)!!
        private val duration = view.findViewById<TextView>(R.id.duration)!!
        private val button = view.findViewById<OperationButton>(R.id.button)!!
        /**
         * Both stay null until the first bind, so a tap before then reports nothing.
         */
        private var item: ActiveConferenceCardSheetItem? = null
        private var listener: CardSheetAdapter.Listener? = null

        init {
            // Clearing the root's listener, clickability and background leaves the button as the
            // only tap target on the card.
            view.setOnClickListener(null)
            view.isClickable = false
            view.background = null

            button.setOnClickOnceListener {
                // The click is reported with position -1 and with whichever item was bound last.
                item?.let { item -> listener?.onCardSheetItemClick(item.sheet, item, -1, button) }
            }
        }

        fun bind(item: ActiveConferenceCardSheetItem, listener: CardSheetAdapter.Listener) {
            val context = itemView.context
            this.item = item
            this.listener = listener
            icon.setImageResource(item.icon)
            startAt.text = context.getString(R.string.call_started_at, Clock.formatTime(item.startAt))
            // Spaces pad the value on both sides, and an empty duration hides its container
            // instead.
            duration.text = " ${item.duration} "
            durationContainer.visibility = if (item.duration.isNotEmpty()) View.VISIBLE else View.GONE
            // Once joined, the button is disabled, gray and labelled with the joined string;
            // otherwise it shows the item's action text on the accent background.
            button.operationAllowed = !item.youAreJoined
            if (!item.youAreJoined) {
                button.background = context.getDrawable(R.drawable.btn_accent)
                button.setTextColor(ContextCompat.getColor(context, R.color.white))
                button.text = item.actionText
            } else {
                button.background = context.getDrawable(R.drawable.btn_gray)
                button.setTextColor(ContextCompat.getColor(context, R.color.call_details_secondary))
                button.setText(R.string.conference_joined)
            }
        }
    }
}
