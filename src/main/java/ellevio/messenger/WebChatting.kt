/*
 * Declares starting a web chat takeover and asking whether one is in progress.
 */
package ellevio.messenger

interface WebChatting {
    fun takeover(chatId: String)
    fun isTakeoverInProgress(chatId: String, callback: ((Boolean)->Unit)?)
}
