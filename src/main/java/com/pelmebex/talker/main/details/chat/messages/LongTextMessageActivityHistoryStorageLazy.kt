/*
 * Fetches the HistoryStorage instance from Injekt on each call, keyed by its full type reference.
 */
package com.pelmebex.talker.main.details.chat.messages

import ellevio.messenger.HistoryStorage
import uy.kohesive.injekt.Injekt

object LongTextMessageActivityHistoryStorageLazy : () -> HistoryStorage {
    override fun invoke(): HistoryStorage = Injekt.getInstance(LongTextMessageActivityHistoryStorageType().type)
}
