/*
 * Indexes the loaded messages of a chat both by server id (sid) and by local id, and keeps running
 * bounds for send time and the highest incoming sid. put updates both indexes and the bounds, get
 * looks a message up by either key, and remove drops both keys. Only clear resets the bounds.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.messenger.Message

class MessageMap {
    /**
     * Long.MAX_VALUE means no messages yet, so the first put sets both bounds; putting stime 100
     * and then 50 gives min 50 and max 100.
     */
    var messagesMinTime = Long.MAX_VALUE
    var messagesMaxTime = 0L
    var messagesMaxIncomingSid = 0L
    val messageById = mutableMapOf<Long, Message>()
    val messageByLocalId = mutableMapOf<String, Message>()

    /**
     * The sid is checked first; the local id is used only when there is no sid entry.
     */
    operator fun get(msgId: Long?, localId: String?): Message? {
        if (msgId != null) {
            val ret = messageById[msgId]
            if (ret != null)
                return ret
        }
        if (localId != null) {
            val ret = messageByLocalId[localId]
            if (ret != null)
                return ret
        }
        return null
    }

    fun put(message: Message) {
        val msgId = message.sid
        val localId = message.localId
        if (messagesMinTime > message.stime)
            messagesMinTime = message.stime
        if (messagesMaxTime < message.stime)
            messagesMaxTime = message.stime
        // Only incoming messages that have a sid raise this value.
        if (!message.flags.outgoing && msgId != null && messagesMaxIncomingSid < msgId)
            messagesMaxIncomingSid = msgId
        if (msgId != null) {
            // When a message with sid 7, once put under local id "L1", is put again with no local
            // id, the "L1" key is removed so it no longer finds the old object.
            messageById[msgId]?.localId
                ?.let {
                    if (message.localId == null)
                        messageByLocalId.remove(it)
                }
            messageById[msgId] = message
        }
        if (localId != null)
            messageByLocalId[localId] = message
    }

    /**
     * The time and sid bounds are left as they are after a removal.
     */
    fun remove(msgId: Long? = null, localId: String? = null) {
        if (msgId != null) {
            messageById[msgId]?.localId
                ?.let { messageByLocalId.remove(it) }
            messageById.remove(msgId)
        }
        if (localId != null)
            messageByLocalId.remove(localId)
    }

    fun clear() {
        messageById.clear()
        messageByLocalId.clear()
        messagesMinTime = Long.MAX_VALUE
        messagesMaxTime = 0
        messagesMaxIncomingSid = 0
    }
}
