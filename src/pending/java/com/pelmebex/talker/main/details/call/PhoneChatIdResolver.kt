/*
 * Looks up a chat id for a phone number through getChatIdByPhoneNumber, using the fragment's
 * activity, roster and vcard storage, and otherwise falls back to chatting.numberToExternalChatId.
 */
package com.pelmebex.talker.main.details.call

import com.pelmebex.talker.settings.details.getChatIdByPhoneNumber

/** Чат по номеру телефона: сначала через ростер и визитки, иначе через Chatting.numberToExternalChatId. */
internal class PhoneChatIdResolver(
    private val fragment: CallDetailsFragment,
) : (String) -> String? {

    override fun invoke(phone: String): String? {
        val activity = fragment.activity
        // The elvis operator covers the whole if-expression, so both a detached fragment and a
        // null lookup result reach the fallback.
        return if (activity != null) {
            getChatIdByPhoneNumber(
                activity,
                phone,
                fragment.roster,
                fragment.vcardStorage,
            )
        } else {
            null
        } ?: fragment.chatting.numberToExternalChatId(phone)
    }
}
