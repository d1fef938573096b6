package com.pelmebex.talker.main.details.chat.messages

import ellevio.messenger.ConnectivityMonitor
import uy.kohesive.injekt.Injekt

object LongTextMessageActivitySpecialInjectLazy6 : () -> ConnectivityMonitor {
    /**
     * Each call asks Injekt again, and nothing is cached here.
     */
    override fun invoke(): ConnectivityMonitor = Injekt.getInstance(LongTextMessageActivitySpecialInjectLazy6Type().type)
}
