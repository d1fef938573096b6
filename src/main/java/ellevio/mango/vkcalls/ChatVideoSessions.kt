/*
 * Contract for the store of active chat video calls: lookups by call or chat, bulk replacement,
 * start and end event handling, and change listeners.
 */
package ellevio.mango.vkcalls

import ellevio.api.Events

interface ChatVideoSessions {

    fun interface Listener {
        fun onChanged()
    }

    fun addListener(listener: Listener)

    fun removeListener(listener: Listener)

    fun getByCallSid(callSid: Long): ChatVideoSession?

    fun getByChat(chatId: String, vksLink: String): ChatVideoSession?

    fun update(sessions: List<ChatVideoSession>)

    fun handleStart(event: Events.ChatVksEvent)

    fun handleEnd(event: Events.ChatVksEvent)

    /**
     * Ends a call found by its key pair rather than by callSid.
     */
    fun handleEnd(accessKey: String, sessionId: String)
}
