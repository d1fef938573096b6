/*
 * Keeps the photo viewer's list of image and video attachments for one chat, built from chat
 * messages and kept in time order. Each item lives both in `items`, which the viewer reads by
 * index, and in `itemsMap`, which finds it by sid or localId. Every change swaps the element in
 * both and then tells the viewer listener. Attachment storage callbacks add, update, remove and
 * load items, and file transfer callbacks report download state and progress. `init` registers
 * both callbacks and seeds the list from `initialItems`, and `close` unregisters them and empties
 * everything.
 */
package com.pelmebex.talker.main.details.chat.media

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.pelmebex.talker.App
import com.pelmebex.talker.R
import com.pelmebex.talker.pick.ForwardingActivity
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener
import ellevio.api.JsonDraft
import ellevio.db.AttachmentHistoryStorageImpl
import ellevio.media.PhotoViewerDataSource
import ellevio.media.PhotoViewerItem
import ellevio.messenger.AttachmentHistoryStorage
import ellevio.messenger.Chatting
import ellevio.messenger.ConnectivityMonitor
import ellevio.messenger.FileBasedMessage
import ellevio.messenger.FileTransferInfo
import ellevio.messenger.FileTransferService
import ellevio.messenger.FileTransferState
import ellevio.messenger.HistoryStore
import ellevio.messenger.ImageMessage
import ellevio.messenger.LocalHistoryStorage
import ellevio.messenger.Message
import ellevio.messenger.MessageSearch
import ellevio.messenger.MsgKind
import ellevio.messenger.MsgKindFilter
import ellevio.messenger.ServerHistory
import ellevio.messenger.VideoMessage
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.singletons.PreviewBuilder
import ellevio.utils.contains
import ellevio.utils.createThemedYesNo
import ellevio.utils.currentStackTrace
import ellevio.utils.indexOfFirst
import ellevio.utils.nullsafeCompare
import ellevio.utils.saveToGalleryAsync
import ellevio.utils.shareFileStream
import ellevio.utils.uiHandler
import ellevio.utils.withFileUriPrefix
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * `initialSid` is only checked against `initialItems` in init; `store` and `kindFilter` go to the
 * attachment storage, and `enableServerHistory` decides whether `fetchMoreItems` does anything.
 */
class PhotoAttachmentDataSource(
        val chatId: String,
        val kindFilter: MsgKindFilter,
        store: HistoryStore,
        private val enableServerHistory: Boolean,
        initialSid: Long,
        initialItems: List<Message>
) : PhotoViewerDataSource {
    companion object {
        private const val TAG = "PhotoAttachmentDataSource"
    }

    /**
     * Becomes true once items arrive from `initialItems` or a storage load; until then
     * `fetchMoreItems` returns at once.
     */
    override var initialized = false
    override var listener: PhotoViewerDataSource.Listener? = null

    private val fileTransferService: FileTransferService = Injekt.get()
    private val imageLoader = ImageLoader.getInstance()

    override val menuResourceId: Int = R.menu.menu_photo_viewer

    /**
     * Anything assigned here must be a MutableList, because `mutableItems` casts it back to write
     * to it.
     */
    override var items: List<PhotoAttachmentItem> = mutableListOf()
    private val mutableItems: MutableList<PhotoAttachmentItem>
        get() = items as MutableList<PhotoAttachmentItem>

    /**
     * Must mirror `items`: every write to `mutableItems` is paired with a put or remove here, so
     * that `items.indexOf(itemsMap[...])` finds the element by data-class equality.
     */
    private val itemsMap = ItemsMap()

    /**
     * Set when storage reports the chat fully loaded; it blocks further requests for older pages
     * until `close`.
     */
    private var hasNoBefore: Boolean = false
    val attachmentsListener: AttachmentHistoryStorage.Listener = object : AttachmentHistoryStorage.Listener {
        override fun onAttachmentAdded(message: Message) {
            if (message.chatId != chatId) return

            // With append the insertion scan starts at `items.size`, so a new attachment goes to
            // the end; with 3 items it lands at index 3.
            addOrUpdateItems(listOf(message), append = true)
            listener?.onDataSourceItemsChanged()
        }

        override fun onAttachmentUpdated(message: Message) {
            if (message.chatId != chatId) return

            // Only replaces an item already known; if `itemFromMessage` returns null for a
            // non-file message, the old item stays.
            updateItem(message.sid, message.localId) {
                itemFromMessage(message)
            }
        }

        override fun onAttachmentRemoved(chatId: String, sid: Long?, localId: String?) {
            if (chatId != this@PhotoAttachmentDataSource.chatId) return

            if (removeItem(sid, localId))
                listener?.onDataSourceItemsChanged()
        }

        override fun onAttachmentsRemoved(chatId: String?, kindFilter: MsgKind?, fromSid: Long, toSid: Long) {
            // A null chatId means the range removal applies to every chat, this one included.
            if (chatId != null && chatId != this@PhotoAttachmentDataSource.chatId) return

            if (removeItems(kindFilter, fromSid, toSid))
                listener?.onDataSourceItemsChanged()
        }

        override fun onAttachmentsLoaded(chatId: String, added: List<Message>) {
            if (chatId != this@PhotoAttachmentDataSource.chatId) {
                Log.d(TAG, "ignore $chatId #phv")
                return
            }

            Log.d(TAG, "loaded $chatId added: ${added?.size} #phv")

            // append = false starts the scan at index 0, so loaded pages are merged into their
            // sorted positions.
            val updated = added?.let { addOrUpdateItems(it, append = false) } ?: false
            // Set even when nothing was added, so an empty first load still enables
            // `fetchMoreItems`.
            initialized = true

            if (updated) listener?.onDataSourceItemsChanged()
        }

        override fun onAttachmentsLoadedCompletely(chatId: String) {
            hasNoBefore = true
        }
    }

    private val fileTransferListener = object : FileTransferService.Listener {
        override fun onMakePublicLinkCompleted(publicUri: String?, error: Throwable?) {
        }

        override fun onFileTransferUpdate(chatId: String, msgId: Long?, localId: String?, info: FileTransferInfo) {
            // Updates without a server message id are dropped, because items are looked up here by
            // msgId.
            if (chatId != this@PhotoAttachmentDataSource.chatId || msgId == null) return
            val state = info.state
            val progress = info.progress

            Log.d(TAG, "$msgId - file transfer update: $state, $progress #phv")

            // PAUSED, FAILED and UNKNOWN only mark the item completed; DONE also points `image` at
            // the cached file; QUEUED resets progress to -1 and completed to false.
            when(state) {
                FileTransferState.UNKNOWN,
                FileTransferState.PAUSED,
                FileTransferState.FAILED -> {
                    val item = itemsMap[msgId, localId] ?: return
                    val index = items.indexOf(item)

                    if (index == -1) return

                    // `copy` makes a new object, so it is put back into `itemsMap`; otherwise
                    // later lookups would return the stale item and `indexOf` would miss it.
                    mutableItems[index] = items[index].copy(completed = true)
                    itemsMap.put(mutableItems[index])
                    listener?.onDataSourceItemChanged(index)
                }
                FileTransferState.DONE -> {
                    val localPath = info.cachedPathName
                    val localUri = localPath?.withFileUriPrefix()
                    val item = itemsMap[msgId, localId] ?: return
                    val index = items.indexOf(item)

                    if (index == -1) return

                    mutableItems[index] = items[index].copy(
                            image = localUri,
                            localPath = localPath,
                            completed = true)
                    itemsMap.put(mutableItems[index])

                    listener?.onDataSourceItemChanged(index)
                }
                FileTransferState.QUEUED -> {
                    val item = itemsMap[msgId, localId] ?: return
                    val index = items.indexOf(item)

                    if (index == -1) return

                    mutableItems[index] = items[index].copy(progress = -1f, completed = false)
                    itemsMap.put(mutableItems[index])
                    listener?.onDataSourceItemChanged(index)
                }
                FileTransferState.IN_PROGRESS -> {
                    itemsMap[msgId, localId]?.let { item ->
                        item.progress = info.progress
                        listener?.onDataSourceLoadingProgress(item, info.progress)
                    }
                }
            }
        }
    }

    private val chatting: Chatting = Injekt.get()
    private var isWebchat: Boolean = false

    /**
     * Each data source owns its own storage instance for this chat and filter; its results reach
     * `attachmentsListener`.
     */
    private val attachmentStorage: AttachmentHistoryStorageImpl = AttachmentHistoryStorageImpl(
            chatId,
            kindFilter,
            store,
            null,
            Injekt.get<MessageSearch>(),
            Injekt.get<ServerHistory>(),
            Injekt.get<LocalHistoryStorage>(),
            Injekt.get<ConnectivityMonitor>())

    init {
        Log.d(TAG, "init $chatId #phv")
        // Only logs; the data source is still built when the initial sid is absent.
        if (!initialItems.contains { it.sid == initialSid })
            Log.wtf("check", "initialItems не содержит initialSid\n$currentStackTrace")

        fileTransferService.addListener(fileTransferListener)

        attachmentStorage.setListener(attachmentsListener)

        // `listener` is still null during construction, so this notification reaches nobody; a
        // viewer must read `items` after it sets the listener.
        if (addOrUpdateItems(initialItems, append = false)) {
            initialized = true
            listener?.onDataSourceItemsChanged()
        }
    }

    /**
     * `items` gets a fresh mutable list so the `mutableItems` cast keeps working; once both
     * callbacks are removed, no more storage or transfer updates arrive.
     */
    override fun close() {
        listener = null
        items = mutableListOf()
        itemsMap.clear()
        initialized = false
        attachmentStorage.setListener(null)
        hasNoBefore = false
        fileTransferService.removeListener(fileTransferListener)
    }

    /**
     * Fills in a missing preview only for file-based items still in the list that have a remote
     * preview URI. If the image loader's disk cache already holds that URI, the update is posted
     * to the UI handler; otherwise the image is loaded and the cache is checked again on
     * completion.
     */
    override fun fetchPreview(item: PhotoViewerItem) {
        if (item !is PhotoAttachmentItem || items.indexOf(item) == -1) return

        if (item.message !is FileBasedMessage || item.preview != null || item.previewRemoteUri == null)
            return

        val localPathForPreviewRemote = item.previewRemoteUri.previewRemoteToCachedPath()
        val localUriForPreviewRemote = localPathForPreviewRemote?.withFileUriPrefix()
        // Looks the item up again by sid and localId, because the passed item may have been
        // replaced by a copy since the fetch began.
        val updateItem = { localUri: String ->
            val sid = item.sid
            val localId = item.localId
            val oldItem = itemsMap[sid, localId]

            if (oldItem != null) {
                val index = items.indexOf(oldItem)

                if (index != -1) {
                    val newItem = items[index].copy(preview = localUri)

                    mutableItems[index] = newItem
                    itemsMap.put(newItem)
                    listener?.onDataSourceItemChanged(index)
                }
            }
        }

        if (localUriForPreviewRemote != null)
            // Posting defers the change to a later pass of the handler, so the listener is not
            // called back from inside `fetchPreview`.
            uiHandler.post { updateItem(localUriForPreviewRemote) }
        else
            imageLoader.loadImage(item.previewRemoteUri, object : ImageLoadingListener {
                override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                    // The URI is read from the disk cache again; if nothing was cached to disk, no
                    // update happens. Failure and cancel leave `preview` null, so a later call
                    // tries again.
                    val updatedLocalUri = item.previewRemoteUri.previewRemoteToCachedPath()
                            ?.withFileUriPrefix()
                    if (updatedLocalUri != null)
                        updateItem(updatedLocalUri)
                }

                override fun onLoadingCancelled(imageUri: String?, view: View?) {
                }

                override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {
                }

                override fun onLoadingStarted(imageUri: String?, view: View?) {
                }
            })
    }

    override fun fetchImage(item: PhotoViewerItem) {
        if (item !is PhotoAttachmentItem || items.indexOf(item) == -1) return
        val message = item.message as? FileBasedMessage
        // Starts a manual transfer; its progress and result come back through
        // `fileTransferListener` by message id.
        if (message != null) fileTransferService.start(message, automatic = false)
    }

    override fun fetchMoreItems(count: Int, olderItems: Boolean) {
        if (!initialized || !enableServerHistory) return
        if (olderItems && hasNoBefore) {
            Log.p(TAG, "#fetchMoreItems has no items before ${itemsMap.firstItem} #phv")
            return
        }

        Log.d(TAG, "#fetchMoreItems fetch before: $olderItems #phv")

        // The first item is the oldest, and the last is the newest.
        val pivotItem = if (olderItems) itemsMap.firstItem else itemsMap.lastItem
        val pivotSid = pivotItem?.sid

        if (pivotSid != null) {
            // The pivot sid is shifted past the pivot, and the count goes to the older side or the
            // newer side. With count 20 and a pivot sid of 100, an older page calls fetch(99, 20,
            // 0, "") and a newer page calls fetch(101, 0, 20, "").
            attachmentStorage.fetch(
                    pivotSid + if (olderItems) -1 else 1,
                    if (olderItems) count else 0,
                    if (olderItems) 0 else count,
                    "")
        } else {
            // Reached when the list is empty or the pivot item has no sid yet, so the newest page
            // is requested instead.
            attachmentStorage.fetchLatest(count, "")
        }
    }

    /**
     * Returns true only for the four handled actions on file-based items; none of them changes
     * `items` directly.
     */
    override fun handleViewerAction(actionId: Int, activity: Activity, currentItem: PhotoViewerItem): Boolean {
        val item = currentItem as? PhotoAttachmentItem ?: return false
        val message = item.message as? FileBasedMessage ?: return false

        when(actionId) {
            R.id.action_delete -> {
                AlertDialog.Builder(activity)
                        .setMessage(App.resources.getString(R.string.attachments_remove_confirm))
                        .setNegativeButton(R.string.btn_cancel) { dialog, _ -> dialog.dismiss() }
                        .setPositiveButton(R.string.action_delete) { dialog, _ ->
                            dialog.dismiss()
                            chatting.removeMessage(message, isWebChat = isWebchat)
                        }
                        .createThemedYesNo()
                        .show()
                return true
            }
            R.id.action_save_gallery -> {
                saveToGalleryAsync(activity, fileTransferService, message)
                return true
            }
            R.id.action_forward -> {
                ForwardingActivity.show(activity, JsonDraft.ForwardList.fromMessage(message))
                return true
            }
            R.id.action_share -> {
                shareFileStream(activity, fileTransferService, message) {intent ->
                    activity.startActivity(intent)
                }
                return true
            }
            else -> {
                return false
            }
        }
    }

    /**
     * Gives null for messages that are not file-based. `image` is set only when the file is ready
     * locally, `preview` only when the remote preview is already in the disk cache, and progress
     * starts at 0.
     */
    private fun itemFromMessage(msg: Message): PhotoAttachmentItem? {
        val attachmentSentAt = Clock.formatDateTime(msg.stime)
        val remoteUrl = when (msg) {
            is ImageMessage -> {
                // For images whose preview would be meaningless at this size, no remote preview
                // URI is kept, so `fetchPreview` never loads one.
                if (!PreviewBuilder.isPreviewMeaningless(msg.kind, msg.data.size))
                    msg.data.preview_url?.toUri()
                else
                    null
            }
            is VideoMessage -> msg.data.preview_url?.toUri()
            else -> null
        }
        return if (msg is FileBasedMessage) {
            val status = fileTransferService.statusForFileAttachment(msg)
            // Outgoing uploads count as ready along with finished downloads, so their
            // `cachedPathName` becomes the image.
            val isReady = status.isUpload || status.state == FileTransferState.DONE
            val localPath = if (isReady) status.cachedPathName else null
            val localUri = localPath?.withFileUriPrefix()
            val fileUri = remoteUrl
            val previewUri = fileUri.previewRemoteToCachedPath()?.withFileUriPrefix()

            PhotoAttachmentItem(msg.sid, msg.localId, msg.stime, previewUri, localUri, msg is VideoMessage, attachmentSentAt, msg.data.size, 0f, isReady, localPath, fileUri, msg)
        } else {
            null
        }
    }

    /**
     * Gives an absolute path only when the disk cache has an entry whose file still exists; a null
     * receiver, a missing entry or a deleted file all give null.
     */
    private fun String?.previewRemoteToCachedPath(): String? {
        this ?: return null

        val cachedFile = imageLoader.diskCache.get(this)

        if (cachedFile != null)
            return if (cachedFile.exists()) cachedFile.absolutePath else null
        else
            return null
    }

    private fun updateItem(sid: Long?, localId: String?, updater: (PhotoAttachmentItem) -> PhotoAttachmentItem?) {
        val oldItem = itemsMap[sid, localId] ?: return
        val index = items.indexOf(oldItem)

        if (index == -1) return

        // The updater gets the element as it is now in the list, not the copy from the map, and
        // returning null leaves it unchanged.
        val newItem = updater(items[index])

        if (newItem != null) {
            mutableItems[index] = newItem
            itemsMap.put(newItem)
            listener?.onDataSourceItemChanged(index)
        }
    }

    /**
     * Returns true if any message was added or replaced. Known items are replaced in place without
     * moving. New ones are placed by scanning forward from `insertIndex`. That index is not reset
     * between messages, so the input is expected to be sorted in ascending order. Example: with
     * stimes [10, 20, 30], a new stime of 25 passes 10 and 20, stops at 30, and is inserted at
     * index 2.
     */
    private fun addOrUpdateItems(messages: List<Message>, append: Boolean): Boolean {
        var result = false
        var insertIndex = if (append) items.size else 0

        for (msg in messages) {
            // Messages outside the filter are skipped; non-file messages are skipped too, when
            // `itemFromMessage` returns null.
            if (!kindFilter.contains(msg)) continue

            val photoItem = itemFromMessage(msg) ?: continue
            val oldItem = itemsMap[msg.sid, msg.localId]

            if (oldItem == null) {
                // items stay ordered by stime, then sid, then localId
                while (insertIndex < items.size) {
                    val next = items[insertIndex]

                    if (photoItem.stime < next.stime
                            || photoItem.stime == next.stime
                            && (photoItem.sid != null && next.sid != null && photoItem.sid < next.sid
                            || photoItem.sid == next.sid && photoItem.localId.nullsafeCompare(next.localId) < 0))
                        break

                    ++insertIndex
                }

                if (insertIndex < items.size) {
                    val it = items[insertIndex]

                    // The map missed this pair, but the neighbour shares its sid or localId, for
                    // example a local message that has since got a sid. It is replaced rather than
                    // duplicated.
                    if (photoItem.sid != null && it.sid == photoItem.sid
                            || it.localId != null && it.localId == photoItem.localId) {
                        mutableItems[insertIndex] = photoItem
                    } else {
                        mutableItems.add(insertIndex, photoItem)
                    }
                } else {
                    mutableItems.add(photoItem)
                }

                itemsMap.put(photoItem)
            } else {
                val index = items.indexOf(oldItem)

                if (index == -1) continue

                mutableItems[index] = photoItem
                itemsMap.put(photoItem)
            }

            result = true
        }

        return result
    }

    private fun removeItem(sid: Long?, localId: String?): Boolean {
        val oldItem = itemsMap[sid, localId] ?: return false

        // Removes the element equal to the mapped one; unknown keys make the method return false
        // without changing anything.
        mutableItems.remove(oldItem)
        itemsMap.remove(oldItem.sid, oldItem.localId)

        return true
    }

    /**
     * Removes each run of consecutive items whose sid is within fromSid..toSid. Items with no sid
     * count as sid 0. `subList.clear` removes the run from `items`, and `size` shrinks with it.
     * Example: sids [5, 6, 7, 9, 12] with range 6..9 give the run 1..4, which leaves [5, 12]; the
     * next search from index 1 finds nothing and the loop ends.
     */
    private fun removeItems(kindFilter: MsgKind?, fromSid: Long, toSid: Long): Boolean {
        // The parameter shadows the field; removals for a kind outside this source's filter are
        // ignored.
        if (kindFilter != null && !this.kindFilter.containsKind(kindFilter))
            return false

        var startIndex = 0
        var size = items.size
        var result = false

        do {
            startIndex = items.indexOfFirst(startIndex) { (it.sid ?: 0L) in fromSid..toSid }

            if (startIndex == -1) break

            var endIndex = items.indexOfFirst(startIndex + 1) { (it.sid ?: 0L) !in fromSid..toSid }

            if (endIndex == -1)
                endIndex = size

            val range = mutableItems.subList(startIndex, endIndex)

            for (it in range)
                itemsMap.remove(it.sid, it.localId)

            range.clear()

            size -= (endIndex - startIndex)
            Log.d(TAG, "remove $fromSid..$toSid - $startIndex..$endIndex #attaches")
            result = true
        } while (true)

        return result
    }

    /**
     * `progress` is mutable and part of data-class equality, so it must be changed on the same
     * instance that `items` and `itemsMap` both hold.
     */
    data class PhotoAttachmentItem(
            override val sid: Long?,
            override val localId: String?,
            val stime: Long,
            override val preview: String?,
            override val image: String?,
            override val isVideo: Boolean,
            override val timestamp: String,
            override val size: Long,
            override var progress: Float,
            override val completed: Boolean,
            var localPath: String?,
            val previewRemoteUri: String?,
            val message: Message
    ) : PhotoViewerItem {
        /**
         * Orders by stime, then by sid, then by localId. When only one sid is null, it counts as
         * 0; at equal stime, sid 5 against null gives 1, so the item without a sid sorts first.
         */
        operator fun compareTo(other: PhotoAttachmentItem): Int {
            var result = 0

            if (this.stime < other.stime) result = -1
            else if (this.stime > other.stime) result = 1
            else {
                if (sid != null && other.sid != null) result = sid.compareTo(other.sid!!)
                else if (sid != null || other.sid != null) result = if ((sid ?: 0L) < (other.sid ?: 0L)) -1 else 1
                else if (localId == other.localId) result = 0
                else result = if ((localId ?: "") < (other.localId ?: "")) -1 else 1
            }

            return result
        }
    }
}
