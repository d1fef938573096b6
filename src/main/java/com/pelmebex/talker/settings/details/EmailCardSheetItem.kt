/*
 * Card sheet item that shows an email address as its title and a label as its subtitle. Any action
 * asks the fragment's activity to send mail to that address, and does nothing when the fragment
 * has no activity.
 */
package com.pelmebex.talker.settings.details

import ellevio.ui.adapters.CardSheet
import ellevio.ui.adapters.GenericCardSheetItem
import ellevio.utils.FragmentWithResult

class EmailCardSheetItem(sheet: CardSheet, id: Int, val email: String,
                         emailLabel: String) : GenericCardSheetItem(sheet), ActionCardSheetItem {

    init {
        this.id = id
        title = email
        subtitle = emailLabel
    }

    override fun onItemAction(fragment: FragmentWithResult, action: Int) {
        fragment.activity?.also { it.sendEmail(email) }
    }
}
