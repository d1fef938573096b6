/*
 * Fetches the FileTransferService instance from Injekt on each call; the object keeps no field, so
 * every call repeats the lookup.
 */
package com.pelmebex.talker.main.details.chat.messages

import ellevio.messenger.FileTransferService
import uy.kohesive.injekt.Injekt

object LongTextMessageActivityFileTransferServiceLazy : () -> FileTransferService {
    override fun invoke(): FileTransferService = Injekt.getInstance(LongTextMessageActivityFileTransferServiceType().type)
}
