/*
 * Shows a title and a description text as one row of a card sheet. The adapter gets the holder
 * class through the reflected `View` constructor and picks the layout from `itemViewType`.
 * `onBindViewHolder` then copies the item's strings into the two text views and records the owning
 * sheet on the holder.
 */
package com.pelmebex.talker.main.details.chat.groups

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelmebex.talker.R

import java.lang.reflect.Constructor

import ellevio.ui.adapters.CardSheet
import ellevio.ui.adapters.CardSheetAdapter
import ellevio.ui.adapters.CardSheetItem

class DescriptionCardSheetItem(
    val sheet: CardSheet,
    val title: String,
    val description: String
) : CardSheetItem {
    override val id: Int get() {
        return -1
    }

    override val viewHolder: Constructor<out RecyclerView.ViewHolder> get() {
        // The holder is built reflectively, so `ViewHolder` must keep a constructor that takes
        // exactly one `View`.
        return DescriptionCardSheetItem.ViewHolder::class.java.getDeclaredConstructor(View::class.java)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, listener: CardSheetAdapter.Listener) {
        // A holder of any other type is left untouched, with no error.
        if (holder is ViewHolder) {
            holder.bind(sheet, this)
        }
    }

    override val itemViewType: Int get() {
        return R.layout.item_cardsheet_description
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view), CardSheetItem.ViewHolder {
        override var sheet: CardSheet? = null

        private val title = view.findViewById(R.id.titleView) as TextView
        private val description = view.findViewById(R.id.descriptionView) as TextView

        fun bind(sheet: CardSheet, item: DescriptionCardSheetItem) {
            // The sheet is stored on every bind, because recycled holders may be reused by another
            // sheet.
            this.sheet = sheet

            title.text = item.title
            description.text = item.description
        }
    }
}
