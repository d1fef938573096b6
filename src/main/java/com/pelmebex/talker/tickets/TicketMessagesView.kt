/*
 * Base RecyclerView holder for support ticket message rows. It forwards taps and long presses to
 * the adapter's listener, together with whichever item is currently bound. bind stores the item
 * and unbind clears it, so input that arrives while nothing is bound is dropped. The click
 * debounce keeps its last view and time in shared top-level variables, so the timeout applies
 * across every view that uses them.
 */
package com.pelmebex.talker.tickets

import android.os.SystemClock
import android.view.View
import androidx.annotation.CallSuper
import androidx.recyclerview.widget.RecyclerView
import ellevio.utils.ONCE_CLICK_TIMEOUT
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView

abstract class TicketMessagesView<Entity : TicketMessage>(itemView: View, val adapter: SupportTicketMessagesAdapter) : RecyclerView.ViewHolder(itemView) {
    protected var item: Entity? = null

    init {
        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Ignore repeated clicks on the same view within the timeout
                val identityHashCode = System.identityHashCode(v)
                // A click passes if it comes from a different view than the last one, or if
                // ONCE_CLICK_TIMEOUT has elapsed since the last accepted click.
                if (setOnClickOnceListener_lastView != identityHashCode ||
                    SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked >= ONCE_CLICK_TIMEOUT
                ) {
                    setOnClickOnceListener_lastView = identityHashCode
                    setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
                    item?.let {
                        adapter.listener.onMessagesItemClick(it)
                    }
                }
            }
        })

        // The listener's result decides whether the long press is consumed; with no bound item it
        // returns false, so the press is not consumed.
        itemView.setOnLongClickListener {
            item?.let {
                adapter.listener.onMessagesItemLongClick(it)
            } ?: false
        }
    }

    @CallSuper
    open fun bind(item: Entity) {
        // Unbinding first lets subclass cleanup for the previous item run before the new item
        // replaces it.
        unbind(false)
        this.item = item
    }

    @CallSuper
    open fun unbind(recycle: Boolean) {
        item = null
    }
}
