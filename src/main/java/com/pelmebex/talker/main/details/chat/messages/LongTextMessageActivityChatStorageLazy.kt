/*
 * Fetches the ChatStorage instance from Injekt on each call, keyed by its full type reference.
 */
package com.pelmebex.talker.main.details.chat.messages

import ellevio.messenger.ChatStorage
import uy.kohesive.injekt.Injekt

object LongTextMessageActivityChatStorageLazy : () -> ChatStorage {
    override fun invoke(): ChatStorage = Injekt.getInstance(LongTextMessageActivityChatStorageType().type)
}
