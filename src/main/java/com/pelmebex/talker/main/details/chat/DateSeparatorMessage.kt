/*
 * Decorator message of kind DATE_SEPARATOR, built from only a timestamp and null sid.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.messenger.MsgKind

class DateSeparatorMessage(time: Long)
    : DecoratorMessage(null, time, MsgKind.DATE_SEPARATOR.value) {
    override val kind: MsgKind get() = MsgKind.DATE_SEPARATOR
}
