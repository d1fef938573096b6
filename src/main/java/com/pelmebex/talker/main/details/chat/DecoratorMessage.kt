package com.pelmebex.talker.main.details.chat

import ellevio.messenger.Message
import ellevio.messenger.MsgFlags

/**
 * Base class for decorator messages.
 */
abstract class DecoratorMessage(
        sid: Long?,
        time: Long,
        rawKind: String)
    : Message(sid, null, time, rawKind, MsgFlags(0), "", null, null, null, null, null) {
}
