/*
 * A chat list marker message of kind UNREAD_DELIMITER.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.messenger.MsgKind

class UnreadDelimiterMessage(time: Long, sid: Long): DecoratorMessage(sid, time, MsgKind.UNREAD_DELIMITER.value) {
  override val kind get() = MsgKind.UNREAD_DELIMITER
}
