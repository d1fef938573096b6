/*
 * Decorator message of kind LOADING_INDICATOR, built from only a timestamp and null sid.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.messenger.MsgKind

class LoaderSeparatorMessage(time: Long)
    : DecoratorMessage(null, time, MsgKind.LOADING_INDICATOR.value) {
    override val kind: MsgKind get() = MsgKind.LOADING_INDICATOR
}
