/*
 * Card-sheet row for one SIP address, built on the generic item, with the address as its title and
 * a type string as its subtitle. Acting on the row places a call to that address through
 * CallService.
 */
package com.pelmebex.talker.settings.details

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.pelmebex.talker.CallService
import com.pelmebex.talker.R

import java.lang.reflect.Constructor

import ellevio.ui.adapters.CardSheet
import ellevio.ui.adapters.CardSheetAdapter
import ellevio.ui.adapters.GenericCardSheetItem
import ellevio.utils.FragmentWithResult

class SipCardSheetItem(
    sheet: CardSheet,
    id: Int,
    val sip: String,
    val sipTypeResId: Int,
) : GenericCardSheetItem(sheet), ActionCardSheetItem {
    init {
        // id and title are set on the inherited fields, so the generic ViewHolder shows the
        // address as the title.
        this.id = id
        title = sip
    }

    override val viewHolder: Constructor<out RecyclerView.ViewHolder>
        get() = ViewHolder::class.java.getDeclaredConstructor(View::class.java)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, listener: CardSheetAdapter.Listener) {
        (holder as? ViewHolder)?.bind(sheet, this, listener)
    }

    override fun onItemAction(fragment: FragmentWithResult, action: Int) {
        CallService.makeCall(sip)
    }

    override val itemViewType: Int get() {
        return R.layout.item_cardsheet_sip
    }


    class ViewHolder(view: View) : GenericCardSheetItem.ViewHolder(view) {

        override fun bind(sheet: CardSheet, item: GenericCardSheetItem, listener: CardSheetAdapter.Listener) {
            super.bind(sheet, item, listener)
            // The cast relies on this holder being bound with a SipCardSheetItem, as
            // onBindViewHolder above does.
            subtitleView.setText((item as SipCardSheetItem).sipTypeResId)
            subtitleView.visibility = View.VISIBLE
        }
    }
}
