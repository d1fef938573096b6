/*
 * Names the three separate histories: chats, web chats and calls.
 */
package ellevio.messenger

enum class HistoryStore { CHAT, WEBCHAT, CALLS }
