/*
 * Holds one rule row of AARulesAdapter. bind stores the rule and shows its name and an enabled or
 * disabled icon. The single click listener set in init reads the last bound rule, so a recycled
 * holder reports the rule it shows now.
 */
package com.pelmebex.talker.settings.details.editors.autoattendant

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelmebex.talker.R

import ellevio.mango.AutoAttendant.AAData

internal class ItemView(
    itemView: View,
    private val adapter: AARulesAdapter
) : RecyclerView.ViewHolder(itemView) {
    private var item: AAData.Rule? = null
    private val name = itemView.findViewById<TextView>(R.id.name)
    private val icon = itemView.findViewById<ImageView>(R.id.icon)

    init {
        itemView.setOnClickListener {
            val currentItem = item
            // Clicks before the first bind are ignored.
            if (currentItem != null) {
                adapter.listener.onItemClick(currentItem)
            }
        }
    }

    fun bind(item: AAData.Rule) {
        this.item = item
        name.setText(item.name)
        icon.setImageResource(
            if (item.active == true) {
                R.drawable.aa_rule_enabled
            } else {
                R.drawable.aa_rule_disabled
            }
        )
    }
}
