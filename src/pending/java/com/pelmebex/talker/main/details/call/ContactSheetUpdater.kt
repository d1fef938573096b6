/*
 * Builds the menu rows for a contact of type CLIR or UNKNOWN: create-contact at slot 0 and
 * add-to-existing at slot 1, each updated in place when that slot exists and appended otherwise.
 * For any other contact type nothing is written and numItems stays 0, so trimItems is called with
 * 0.
 */
package com.pelmebex.talker.main.details.call

import com.pelmebex.talker.R

import ellevio.messenger.AggregatedContact
import ellevio.ui.adapters.CardSheet
import ellevio.ui.adapters.actionItem

/** Строки меню для скрытого или неизвестного контакта. */
internal class ContactSheetUpdater(
    private val contact: AggregatedContact,
    private val fragment: CallDetailsFragment,
) : (CardSheet) -> Unit {

    override fun invoke(sheet: CardSheet) {
        var numItems = 0
        if (contact.type == AggregatedContact.AggregatedType.CLIR ||
            contact.type == AggregatedContact.AggregatedType.UNKNOWN
        ) {
            if (0 < sheet.items.size) {
                sheet.updateItem(
                    0,
                    actionItem(sheet, R.drawable.toolbar_icon_person_add, fragment.getString(R.string.numpad_menu_create_contact), 6)
                )
            } else {
                sheet.addItem(
                    actionItem(sheet, R.drawable.toolbar_icon_person_add, fragment.getString(R.string.numpad_menu_create_contact), 6)
                )
            }

            if (1 < sheet.items.size) {
                sheet.updateItem(
                    1,
                    actionItem(sheet, R.drawable.toolbar_icon_person, fragment.getString(R.string.numpad_menu_add_to_existing), 7)
                )
            } else {
                sheet.addItem(
                    actionItem(sheet, R.drawable.toolbar_icon_person, fragment.getString(R.string.numpad_menu_add_to_existing), 7)
                )
            }
            // Both rows are always written together, so the count passed on is either 0 or 2,
            // never 1.
            numItems = 2
        }
        sheet.trimItems(numItems)
    }
}
