/*
 * Shows one conference room, identified by currentAccount, as card sheets followed by its call
 * history. Each time the fragment resumes, it redraws from the room storage and then subscribes to
 * changes; it unsubscribes on pause, so updates arrive only while it is resumed. Every update goes
 * through updateView, which fills the sheets from the room and vcards and points the history
 * adapter at the room's numbers. A deleted or missing room finishes the screen.
 */
package com.pelmebex.talker.main.details.conference

import android.os.Bundle
import android.view.ContextMenu
import android.view.View

import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.ContactViewFragment
import com.pelmebex.talker.main.master.calls.RecentCallMenu
import com.pelmebex.talker.main.master.calls.adapters.ContactCallsAdapter
import com.pelmebex.talker.settings.details.ActionCardSheetItem
import com.pelmebex.talker.settings.details.ButtonsCardSheetItem
import com.pelmebex.talker.settings.details.PhoneNumberCardSheetItem
import com.pelmebex.talker.settings.details.SipCallCardSheetItem
import com.pelmebex.talker.settings.details.updateProfileSheets
import com.pelmebex.talker.settings.details.setCardSheetAdapter

import ellevio.messenger.ConferenceRoom
import ellevio.messenger.ConferenceRoomStorage
import ellevio.messenger.FullName
import ellevio.messenger.VcardStorage
import ellevio.ui.adapters.CardSheet
import ellevio.ui.adapters.CardSheetAdapter
import ellevio.ui.adapters.CardSheetItem
import ellevio.ui.dialogs.SendReportActivity
import ellevio.utils.showWhenResumed

import uy.kohesive.injekt.injekt
import uy.kohesive.injekt.api.get

class RoomViewFragment : ContactViewFragment() {
    companion object {
        /**
         * Stores the account under "currentAccount"; pass the resulting bundle to newInstance.
         */
        fun newBundle(account: String) = Bundle().apply {
            putString("currentAccount", account)
        }

        fun newInstance(bundle: Bundle?) = RoomViewFragment().apply {
            arguments = bundle
        }
    }

    override val titleResId = R.string.confroom_room

    /**
     * Redrawing before adding the listener means the view shows the current room even if no change
     * event arrives.
     */
    override fun onResume() {
        super.onResume()
        updateView(rooms.get(currentAccount))
        rooms.addListener(roomsListener)
    }

    /**
     * The listener is removed before super.onPause so no storage callback updates a paused view.
     */
    override fun onPause() {
        rooms.removeListener(roomsListener)
        super.onPause()
    }

    /**
     * Rooms have no SMS or fax chat, so this returns null for every phone.
     */
    override fun getSmsFaxChat(phone: String): String? {
        return null
    }

    override fun onDestroyView() {
        contactCallsHistoryAdapter.detach()
        super.onDestroyView()
    }

    /**
     * finish() does not return early on a null room. The name is still set to the deleted-room
     * string, the sheets are left unchanged, and the history is configured with an empty number
     * set.
     */
    private fun updateView(room: ConferenceRoom?) {
        if (room == null) {
            finish()
        }
        currentAvatar = null
        currentName = room?.name ?: FullName(resources.getString(R.string.confroom_deleted))
        room?.let {
            it.updateProfileSheets(sheetAdapter, vcards)
        }
        contactCallsHistoryAdapter.refreshSheet()

        fragmentView.list.setCardSheetAdapter(sheetAdapter, contactCallsHistoryAdapter)
        val numbers = collectNumbers(room)
        contactCallsHistoryAdapter.configure(numbers)
    }

    /**
     * Returns the room's account and number; setOf removes duplicates, so if both are "100" the
     * set holds a single element.
     */
    private fun collectNumbers(room: ConferenceRoom?): Set<String> {
        if (room == null) return emptySet()
        return setOf(room.account, room.number)
    }

    private val sheetAdapterListener = object : CardSheetAdapter.Listener {
        override fun onCardSheetItemClick(sheet: CardSheet, item: CardSheetItem, action: Int, view: View?) {
            // Each click is dispatched by item type; any other item type is ignored.
            when (item) {
                is PhoneNumberCardSheetItem -> item.onItemAction(this@RoomViewFragment, action)
                is ButtonsCardSheetItem -> item.onItemAction(this@RoomViewFragment, action, { null })
                is ActionCardSheetItem -> item.onItemAction(this@RoomViewFragment, action)
            }
        }

        override fun onCardSheetLongItemClick(sheet: CardSheet, item: CardSheetItem): Boolean {
            when (item) {
                is SipCallCardSheetItem -> {
                    // The same display number is passed as both caller and whose.
                    val caller = item.call.displayNumberP2P
                    val whose = caller
                    // The menu offers complain, copy and delete in that order.
                    val types = mutableListOf<RecentCallMenu.MenuItemType>()
                    types.add(RecentCallMenu.MenuItemType.COMPLAIN)
                    types.add(RecentCallMenu.MenuItemType.COPY)
                    types.add(RecentCallMenu.MenuItemType.DELETE)
                    val actionChooser = RecentCallMenu.newInstance(item.call.msgId, caller, whose, types, SendReportActivity.prepareComplainInfo(item.call), null)
                    actionChooser.showWhenResumed(this@RoomViewFragment)
                    return true
                }
            }
            // Any other item falls through to the listener interface's default handling.
            return super.onCardSheetLongItemClick(sheet, item)
        }

        override fun onCardSheetGetContextMenu(sheet: CardSheet, item: CardSheetItem, menu: ContextMenu): Boolean {
            // Phone number items claim the context menu without adding entries to it.
            when (item) {
                is PhoneNumberCardSheetItem -> return true
            }
            return false
        }
    }

    /**
     * This property must stay below sheetAdapterListener, because Kotlin runs property
     * initializers in declaration order; moved above it, the adapter would receive a null
     * listener.
     */
    private val sheetAdapter = CardSheetAdapter(sheetAdapterListener)

    private val contactCallsHistoryAdapter = ContactCallsAdapter(sheetAdapter, 5)

    private val rooms: ConferenceRoomStorage = injekt.get()
    /**
     * Single-room events are filtered by currentAccount, while a bulk change always re-reads this
     * room from storage.
     */
    private val roomsListener = object: ConferenceRoomStorage.Listener {
        override fun onConferenceRoomChanged(room: ConferenceRoom) {
            if (room.account == currentAccount) {
                updateView(room)
            }
        }

        override fun onConferenceRoomsChanged() {
            updateView(rooms.get(currentAccount))
        }

        override fun onConferenceRoomDeleted(account: String) {
            if (account == currentAccount) {
                updateView(null)
            }
        }
    }

    /**
     * Used by updateProfileSheets to fill the room's sheets.
     */
    private val vcards: VcardStorage = injekt.get()
}
