/*
 * Shows auto attendant rules in a RecyclerView, one ItemView per rule. Taps go to Listener through
 * the holder, which reads the adapter's listener. The adapter edits the list it was given in
 * place.
 */
package com.pelmebex.talker.settings.details.editors.autoattendant

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.pelmebex.talker.R

import ellevio.mango.AutoAttendant.AAData

internal class AARulesAdapter(
    val listener: Listener,
    val items: MutableList<AAData.Rule>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemView(
            LayoutInflater.from(parent.context).inflate(
                R.layout.view_aa_rule,
                parent,
                false
            ),
            this
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemView) {
            holder.bind(items[position])
        }
    }

    /**
     * Removes the first rule with this id and animates only that row; an unknown id does nothing.
     * Example: ids [3, 7, 9], remove(7) finds index 1.
     */
    fun remove(ruleId: Int) {
        val index = items.indexOfFirst { it.id == ruleId }
        if (index > -1) {
            items.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    interface Listener {
        fun onItemClick(item: AAData.Rule)
    }
}
