/*
 * Holds the call-history list footer, whose progress indicator is shown only while bind gets
 * loading as true; the optional spacer is hidden once, when the holder is created.
 */
package com.pelmebex.talker.main.master.calls.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.pelmebex.talker.R

class CallsHistoryFooterView(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val progress: View = itemView.findViewById(R.id.progress)

    init {
        itemView.findViewById<View?>(R.id.spacer)?.visibility = View.GONE
    }

    fun bind(loading: Boolean) {
        progress.visibility = if (loading) View.VISIBLE else View.GONE
    }

    constructor(parent: ViewGroup) : this(
        LayoutInflater.from(parent.context).inflate(R.layout.view_calls_history_footer, parent, false)
    )
}
