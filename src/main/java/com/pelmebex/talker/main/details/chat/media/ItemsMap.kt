/*
 * Indexes photo attachment items by server id and by local id at the same time, and tracks the
 * smallest and largest item by the items' own ordering. put updates both indexes and widens
 * firstItem and lastItem incrementally. remove drops an item from both indexes and then rescans
 * every stored item to recompute those bounds. Lookups try the server id first and fall back to
 * the local id.
 */
package com.pelmebex.talker.main.details.chat.media

import com.pelmebex.talker.main.details.chat.media.PhotoAttachmentDataSource.PhotoAttachmentItem
import java.util.LinkedHashMap

class ItemsMap {
    /**
     * Null when the map is empty; put only replaces it with a smaller item, and remove recomputes
     * it.
     */
    var firstItem: PhotoAttachmentItem? = null
        private set
    var lastItem: PhotoAttachmentItem? = null
        private set

    private val messageById = LinkedHashMap<Long, PhotoAttachmentItem>()
    private val messageByLocalId = LinkedHashMap<String, PhotoAttachmentItem>()

    /**
     * If msgId is given but unknown, the local id is still tried; e.g. get(7, "a") returns the
     * item under local id "a" when no server id 7 is stored.
     */
    operator fun get(msgId: Long?, localId: String?): PhotoAttachmentItem? = (msgId?.let(messageById::get)
            ?: localId?.let(messageByLocalId::get))

    fun put(item: PhotoAttachmentItem) {
        val itemMsgId: Long? = item.sid
        val itemLocalId: String? = item.localId
        itemMsgId?.let {
            // Suppose an item with a local id is replaced under the same sid by one without a
            // local id. The old local-id entry is then dropped, so lookups by that local id no
            // longer return the replaced item.
            val oldItem = messageById[it]
            (oldItem?.localId)?.let { oldItemLocalId ->
                if (item.localId == null) {
                    messageByLocalId.remove(oldItemLocalId)
                }
            }
            messageById[it] = item
        }
        itemLocalId?.let {
            messageByLocalId[it] = item
        }
        // Uses PhotoAttachmentItem's comparison operators; bounds only widen here, and only a
        // later remove rescans them.
        firstItem = firstItem?.let {
            if (it > item) item else it
        } ?: item
        lastItem = lastItem?.let {
            if (it < item) item else it
        } ?: item
    }

    fun remove(sid: Long? = null, localId: String? = null) {
        var refreshFirstLast = false
        // Removing by sid also removes the stored item's local-id entry, so the item disappears
        // from both indexes.
        sid?.let {
            val oldItem = messageById[it]
            (oldItem?.localId)?.let { oldItemLocalId ->
                if (messageByLocalId.remove(oldItemLocalId) != null) {
                    refreshFirstLast = true
                }
            }
            if (messageById.remove(it) != null) {
                refreshFirstLast = true
            }
        }
        val removedByLocalId = localId?.let { messageByLocalId.remove(it) }
        removedByLocalId?.sid?.let {
            // Identity check: the sid entry is removed only if it still holds this same item, so a
            // different item put under that sid is kept.
            if (messageById[it] === removedByLocalId) {
                messageById.remove(it)
            }
        }
        // Bounds are rescanned only when something was actually removed.
        if (removedByLocalId != null || refreshFirstLast) {
            refreshFirstLast()
        }
    }

    private fun refreshFirstLast() {
        var first: PhotoAttachmentItem? = null
        var last: PhotoAttachmentItem? = null
        // Scans both maps; an item indexed under both ids is compared twice, which does not change
        // the result.
        messageById.values.forEach { item ->
            if (first == null || first!! > item) {
                first = item
            }
            if (last == null || last!! < item) {
                last = item
            }
        }
        messageByLocalId.values.forEach { item ->
            if (first == null || first!! > item) {
                first = item
            }
            if (last == null || last!! < item) {
                last = item
            }
        }
        firstItem = first
        lastItem = last
    }

    fun clear() {
        messageById.clear()
        messageByLocalId.clear()
        firstItem = null
        lastItem = null
    }
}
