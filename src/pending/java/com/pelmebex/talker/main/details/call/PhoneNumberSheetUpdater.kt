/*
 * Writes the action rows for a phone number into a sheet: a callback row always at slot 0, then a
 * GSM call row when canCallGsm accepts the number, then an SMS row when chats are available and
 * isPhoneForSmsOrFax accepts it. Each slot is updated in place when it exists and appended
 * otherwise, and the final count goes to trimItems.
 */
package com.pelmebex.talker.main.details.call

import com.pelmebex.talker.R

import ellevio.ui.adapters.CardSheet
import ellevio.ui.adapters.actionItem
import ellevio.utils.canCallGsm
import ellevio.utils.isPhoneForSmsOrFax

/** Строки меню номера: обратный звонок, GSM-звонок и SMS. */
internal class PhoneNumberSheetUpdater(
    private val number: String,
    private val hasChats: Boolean,
    private val fragment: CallDetailsFragment,
) : (CardSheet) -> Unit {

    override fun invoke(sheet: CardSheet) {
        if (0 < sheet.items.size) {
            sheet.updateItem(
                0,
                actionItem(sheet, R.drawable.numpad_icon_callback, fragment.getString(R.string.callback_order_menu), 3)
            )
        } else {
            sheet.addItem(
                actionItem(sheet, R.drawable.numpad_icon_callback, fragment.getString(R.string.callback_order_menu), 3)
            )
        }

        // Starts at 1 for the callback row; the SMS row lands at slot 2 when the GSM row was added
        // and at slot 1 otherwise, so a number that fails canCallGsm but passes the SMS check
        // yields 2 rows.
        var numItems = 1
        if (canCallGsm(number)) {
            if (1 < sheet.items.size) {
                sheet.updateItem(
                    1,
                    actionItem(sheet, R.drawable.icon_gsm, fragment.getString(R.string.phone_menu_gsm_call), 4)
                )
            } else {
                sheet.addItem(
                    actionItem(sheet, R.drawable.icon_gsm, fragment.getString(R.string.phone_menu_gsm_call), 4)
                )
            }
            numItems++
        }

        if (hasChats && isPhoneForSmsOrFax(number)) {
            if (numItems < sheet.items.size) {
                sheet.updateItem(
                    numItems,
                    actionItem(sheet, R.drawable.numpad_icon_sms, fragment.getString(R.string.phone_menu_send_sms), 5)
                )
            } else {
                sheet.addItem(
                    actionItem(sheet, R.drawable.numpad_icon_sms, fragment.getString(R.string.phone_menu_send_sms), 5)
                )
            }
            numItems++
        }
        // The count passed here is between 1 and 3.
        sheet.trimItems(numItems)
    }
}
