/*
 * Identifies a message by id, with an optional offset and highlight flag.
 */
package ellevio.messenger

class ChatMsgAnchor(val msgId: Long, val offset: Int? = null, val highlight: Boolean = false)
