/*
 * Shows a phone number row in a card sheet, built from a raw ValueWithKind or from a
 * NumberViewModel. Each constructor turns off the generic menu and stores the number in phone, so
 * onItemAction behaves the same whichever constructor was used. The ValueWithKind constructors
 * fill phone with index -1, an empty title and label, and the MENU_EMPTY menu. onItemAction
 * normalizes the number and then either shows the call menu for action 6 or starts a call and
 * reports the optional metrica event.
 */
package com.pelmebex.talker.settings.details

import androidx.fragment.app.Fragment
import com.pelmebex.talker.R
import com.pelmebex.talker.main.master.calls.RecentCallMenu
import ellevio.messenger.ValueWithKind
import ellevio.singletons.Metrica
import ellevio.ui.adapters.CardSheet
import ellevio.ui.adapters.GenericCardSheetItem
import ellevio.ui.dialogs.CallOptionsDialog
import ellevio.utils.FragmentWithResult
import ellevio.utils.asNormalizedPhone
import ellevio.utils.showWhenResumed

class PhoneNumberCardSheetItem : GenericCardSheetItem {

    val phone: NumberViewModel

    constructor(sheet: CardSheet, id: Int, hasIcon: Boolean, item: ValueWithKind) : super(sheet) {
        noMenu = true
        phone = NumberViewModel(-1, item.value, "", "", RecentCallMenu.MenuItemType.MENU_EMPTY)
        this.id = id
        title = item.value
        subtitle = item.kind
        // When hasIcon is false, the left icon is set to R.drawable.empty instead of the call
        // icon.
        iconLeft = if (hasIcon) R.drawable.contacts_profile_icon_call else R.drawable.empty
    }

    /**
     * In this variant the caller chooses the right icon, and no left icon is set here.
     */
    constructor(sheet: CardSheet, id: Int, item: ValueWithKind, iconRight: Int) : super(sheet) {
        noMenu = true
        phone = NumberViewModel(-1, item.value, "", "", RecentCallMenu.MenuItemType.MENU_EMPTY)
        this.id = id
        title = item.value
        subtitle = item.kind
        this.iconRight = iconRight
    }

    constructor(sheet: CardSheet, id: Int, number: NumberViewModel) : super(sheet) {
        noMenu = true
        this.phone = number
        this.id = id
        title = number.title
        // An empty label becomes a null subtitle.
        subtitle = number.label.takeIf { it.isNotEmpty() }
        // The more icon and action 6 are set only when the number has menu entries.
        if (number.menu.isNotEmpty()) {
            iconRight = R.drawable.group_chat_edit_more
            // action 6 opens the number's call menu in onItemAction
            iconRightAction = 6
        }
    }

    /**
     * Any action other than 6 places a call; fragment must also be a Fragment, or the cast below
     * throws ClassCastException.
     */
    fun onItemAction(fragment: FragmentWithResult, action: Int, callMetricaEvent: Metrica.Events? = null) {
        val number = phone.number.asNormalizedPhone
        if (action == 6) {
            val menu =
                RecentCallMenu.newInstance(
                    0L,
                    number,
                    number,
                    phone.menu,
                    null,
                    Metrica.MetricaEvent.CONTACT
                )
            val host = fragment as Fragment
            // The menu is shown through the host's child fragment manager and lifecycle, tagged
            // with its class name.
            menu.showWhenResumed(host.lifecycle, host.childFragmentManager, menu.javaClass.name)
        } else {
            CallOptionsDialog.call(fragment, number, Metrica.MetricaEvent.CONTACT)
            // The event is reported only when one was passed, after the call request.
            callMetricaEvent?.also { contactEvent -> Metrica.reportEvent(contactEvent) }
        }
    }
}
