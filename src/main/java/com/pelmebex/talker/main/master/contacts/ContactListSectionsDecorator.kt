package com.pelmebex.talker.main.master.contacts

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import ellevio.utils.dpToPx

/**
 * Separates the sections of the contact list: a gap above every section header but the first row.
 */
class ContactListSectionsDecorator(context: Context) : RecyclerView.ItemDecoration() {
    private val gap = dpToPx(8)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position <= 0) return
        when (parent.adapter?.getItemViewType(position)) {
            R.layout.item_addressbook_section_header,
            R.layout.item_addressbook_custom_section_header -> outRect.top = gap
        }
    }
}
