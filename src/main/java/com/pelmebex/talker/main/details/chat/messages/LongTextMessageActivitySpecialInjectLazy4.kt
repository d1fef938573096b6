package com.pelmebex.talker.main.details.chat.messages

import ellevio.messenger.HistoryStorage
import uy.kohesive.injekt.Injekt

object LongTextMessageActivitySpecialInjectLazy4 : () -> HistoryStorage {
    /**
     * Each call asks Injekt again, and nothing is cached here.
     */
    override fun invoke(): HistoryStorage = Injekt.getInstance(LongTextMessageActivitySpecialInjectLazy4Type().type)
}
