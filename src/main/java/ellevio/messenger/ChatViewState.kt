/*
 * Per-chat view state holding only the anchor of its position.
 */
package ellevio.messenger

class ChatViewState(val position: ChatMsgAnchor)
