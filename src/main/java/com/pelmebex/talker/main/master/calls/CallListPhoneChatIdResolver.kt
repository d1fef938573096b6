/*
 * Maps a phone number to a chat id. It first looks the number up through the activity's
 * getChatIdByPhoneNumber, using the roster and vCard storages. If that finds nothing, the calling
 * backend builds an external chat id for the number.
 */
package com.pelmebex.talker.main.master.calls

import androidx.fragment.app.FragmentActivity
import com.pelmebex.talker.settings.details.getChatIdByPhoneNumber
import ellevio.messenger.Chatting
import ellevio.messenger.RosterStorage
import ellevio.messenger.VcardStorage
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

internal class CallListPhoneChatIdResolver constructor(private val activity: FragmentActivity) : (String) -> String {
    override fun invoke(phone: String): String {
        // All three dependencies are fetched from Injekt on each invocation.
        val rosterStorage: RosterStorage = Injekt.get()
        val vcardStorage: VcardStorage = Injekt.get()
        val callingBackend: Chatting = Injekt.get()

        val chatId = activity.getChatIdByPhoneNumber(phone, rosterStorage, vcardStorage)
        // The backend fallback runs only when the contact lookup returns null.
        return chatId ?: callingBackend.numberToExternalChatId(phone)
    }
}
