/*
 * Fetches the VcardStorage instance from Injekt on each call, keyed by its full type reference.
 */
package com.pelmebex.talker.main.details.chat.messages

import ellevio.messenger.VcardStorage
import uy.kohesive.injekt.Injekt

object LongTextMessageActivityVcardStorageLazy : () -> VcardStorage {
    override fun invoke(): VcardStorage = Injekt.getInstance(LongTextMessageActivityVcardStorageType().type)
}
