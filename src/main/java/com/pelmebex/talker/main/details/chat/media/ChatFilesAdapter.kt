/*
 * Shows a chat's image, video and file attachments as a paged RecyclerView list, grouped under
 * date separator rows, with optional text search. An AttachmentHistoryStorage fetches pages as the
 * MediaScrollListener asks for them and hands results back through attachmentsListener, which
 * merges them into the single items list that all rows are drawn from. FileTransferService
 * callbacks rebind rows as downloads progress, and row clicks start, resume or open transfers.
 * Listeners are registered in onAttachedToRecyclerView and removed in onDetachedFromRecyclerView,
 * so data arrives only while the adapter is attached. Search changes clear storage and restart
 * loading from the newest page.
 */
package com.pelmebex.talker.main.details.chat.media

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView

import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.chat.DateSeparatorMessage
import com.pelmebex.talker.main.details.chat.LoaderSeparatorMessage
import com.pelmebex.talker.pick.ForwardingActivity
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware

import java.io.File
import java.util.Locale

import kotlin.math.min

import ellevio.api.JsonDraft
import ellevio.config.BuildType
import ellevio.db.AttachmentHistoryStorageImpl
import ellevio.db.MsgKindFilterImpl
import ellevio.media.PhotoViewer
import ellevio.messenger.AttachmentHistoryStorage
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
import ellevio.messenger.sortMessagesByTimeReversed
import ellevio.settings
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.singletons.PreviewBuilder
import ellevio.ui.dialogs.ServiceAlertDialog
import ellevio.ui.elements.BaseTabbedFragment
import ellevio.ui.elements.MediaScrollListener
import ellevio.utils.ONCE_CLICK_TIMEOUT
import ellevio.utils.RecyclerViewScrollPosition
import ellevio.utils.copyToClipboard
import ellevio.utils.dpToPx
import ellevio.utils.formatFileSizeFloat
import ellevio.utils.formatFileSizeOf
import ellevio.utils.isInternetAvailable
import ellevio.utils.openFile
import ellevio.utils.saveToGalleryAsync
import ellevio.utils.scrollToPosition
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView
import ellevio.utils.shareFileStream
import ellevio.utils.showToast
import ellevio.utils.uiHandler

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class ChatFilesAdapter(private val activity: Activity, private val chatId: String,
                       private val store: HistoryStore, serverHistory: ServerHistory,
                       localHistory: LocalHistoryStorage,
                       private val connectivityMonitor: ConnectivityMonitor,
                       private val noItemsStub: View?,
                       private val notFoundStub: View?,
                       private var savedScrollPosition: RecyclerViewScrollPosition?,
                       initialSearchQuery: String? = null) : BaseTabbedFragment.TabAdapter() {


    /**
     * Entering search with an empty query does not reload when the current query is already empty,
     * because onSearchQueryChange returns early on an unchanged query; it only flips which empty
     * stub is used.
     */
    override fun onSearchOpen() {
        inSearch = true
        onSearchQueryChange("")
    }

    /**
     * With a non-empty query, leaving search drops any pending debounced reload and reloads the
     * unfiltered list at once; with an empty query, the list already shows everything, so only the
     * stubs are switched.
     */
    override fun onSearchClose() {
        inSearch = false
        if (searchQuery.isNotEmpty()) {
            uiHandler.removeCallbacks(updateTask)
            storage.resetAndClear()
            searchQuery = ""
            updateTask.run()
        } else {
            updateEmptyStub()
        }
    }

    /**
     * Ignored outside search mode and for repeated identical queries. Typing is debounced: each
     * change cancels the pending reload and schedules a new one 500 ms later, so only the last
     * query in a burst is fetched, while a blank query reloads immediately.
     */
    override fun onSearchQueryChange(query: String) {
        if (!inSearch || (searchQuery == query)) return
        uiHandler.removeCallbacks(updateTask)
        storage.resetAndClear()
        searchQuery = query
        if (query.isBlank()) updateTask.run() else uiHandler.postDelayed(updateTask, 500)
    }

    private var inSearch = false
    private var recyclerView: RecyclerView? = null

    private var searchQuery: String = initialSearchQuery ?: ""
    /**
     * Shared reload step for search changes: empties the list, reports the removals, re-enables
     * downward paging and asks for the first page, which storage fetches with the current
     * searchQuery.
     */
    private val updateTask = Runnable {
        items.clear()
        notifyDataSetChanged(0)
        endlessScroll.enableDown = MediaScrollListener.LoaderState.ENABLED
        endlessScroll.onNeedMoreDown()
    }

    /**
     * A non-null initial query, even an empty one, starts the adapter in search mode, so the first
     * load in onAttachedToRecyclerView is already filtered and the not-found stub is the one used.
     */
    init {
        if (initialSearchQuery != null) inSearch = true
    }

    companion object {
        private const val TAG = "ChatFilesAdapter"

        /**
         * Page size passed to every storage fetch.
         */
        private const val LIMIT = 20

        /**
         * Only these three kinds are listed; it filters fetched messages, picks the paging
         * anchors, and decides whether a bulk removal concerns this list.
         */
        private val kindFilter: MsgKindFilter = MsgKindFilterImpl(listOf(MsgKind.IMAGE, MsgKind.VIDEO, MsgKind.FILE))
        private val OFFICE_FILES = setOf("doc", "docx", "xls", "xlsx", "pdf", "ppt", "pptx")

        /**
         * View types returned by getItemViewType for separators, loader rows and attachment rows.
         */
        private const val TYPE_DATE = 1
        private const val TYPE_LOAD = 2
        private const val TYPE_FILE = 0
    }

    private val fileService = Injekt.get<FileTransferService>()

    /**
     * Holds the rows in descending stime order, with date separators and loader placeholders mixed
     * in; the merge in insertOrUpdate depends on that order.
     */
    private val items = mutableListOf<Message>()

    private val attachmentsListener = object: AttachmentHistoryStorage.Listener {
        override fun onAttachmentsLoaded(chatId: String, added: List<Message>) {
            // Loaded pages and single add or update events all go through the same sorted merge.
            if (!added.isNullOrEmpty()) insertOrUpdate(added)
        }

        override fun onAttachmentAdded(message: Message) {
            insertOrUpdate(listOf(message))
        }

        override fun onAttachmentUpdated(message: Message) {
            insertOrUpdate(listOf(message))
        }

        override fun onAttachmentRemoved(chatId: String, sid: Long?, localId: String?) {
            // Removal goes by server id only; an event without a sid changes nothing here.
            sid?.let { removeItem(it) }
        }

        override fun onAttachmentsRemoved(chatId: String?, kindFilter: MsgKind?, fromSid: Long, toSid: Long) {
            // A bulk removal tied to a kind this list does not show is skipped; with no kind, the
            // sid range is removed whatever its kind.
            if (kindFilter != null && !ChatFilesAdapter.kindFilter.containsKind(kindFilter)) return
            removeItems(fromSid, toSid)
        }

        override fun onAttachmentsLoadedCompletely(chatId: String) { }
    }

    private val fileTransferListener = object : FileTransferService.Listener {
        // Events for other chats or without a message id are ignored. Every row with a matching
        // sid is rebound so it shows the new state, and a failed transfer also shows a toast
        // naming the file.
        override fun onFileTransferUpdate(chatId: String, msgId: Long?, localId: String?, info: FileTransferInfo) {
            if (chatId != this@ChatFilesAdapter.chatId || msgId == null) return
            this@ChatFilesAdapter.items.forEachIndexed { index, item ->
                if (item.sid == msgId) {
                    notifyItemChanged(index)
                    if (info.state == FileTransferState.FAILED && item is FileBasedMessage)
                        activity.showToast(activity.getString(R.string.chat_media_transfer_error, item.data.name))
                }
            }
        }

        // Finishes the copy-link menu action: a returned link is copied and confirmed, and an
        // error shows a connection dialog unless the activity is finishing.
        override fun onMakePublicLinkCompleted(publicUri: String?, error: Throwable?) {
            if (publicUri != null) {
                activity.copyToClipboard(publicUri, publicUri)
                activity.showToast(activity.getString(R.string.link_copied))
            }
            if ((error != null) && !activity.isFinishing) ServiceAlertDialog.show(activity, R.string.error_connection_failed)
        }
    }

    /**
     * Declared before storage because storage receives this listener in its constructor. The
     * delegate methods read storage lazily, only when paging fires, by which time it has been set.
     */
    private val endlessScroll = MediaScrollListener(object : MediaScrollListener.Delegate {
        override fun loadingUp() {
            // The first row of a shown kind is the newest attachment and serves as the anchor for
            // loading upward; when there is none, or it has no sid, the newest page is requested
            // instead.
            val lastItem = items.find { kindFilter.contains(it) }
            if (lastItem?.sid == null) {
                storage.fetchLatest(LIMIT, searchQuery)
            } else {
                Log.d(TAG, "#loadingUp ${lastItem.sid} in $chatId")
                storage.fetch(lastItem.sid, 0, LIMIT, searchQuery)
            }
        }

        override fun loadingDown() {
            // Downward paging anchors on the last row of a shown kind, the oldest loaded; the two
            // directions swap which count argument of fetch carries LIMIT.
            val lastItem = items.findLast { kindFilter.contains(it) }
            if (lastItem?.sid == null) {
                storage.fetchLatest(LIMIT, searchQuery)
            } else {
                Log.d(TAG, "#loadingDown ${lastItem.sid} in $chatId")
                storage.fetch(lastItem.sid, LIMIT, 0, searchQuery)
            }
        }

        override fun onShowLoaderUp(show: Boolean) {
            // A top loader row is added only when the first row is not already a loader, and
            // removed only when it is, so repeated show or hide calls never duplicate or drop a
            // real row. Its sid is set to Long.MAX_VALUE.
            val loader = items.firstOrNull()
            if (show && (loader?.kind != MsgKind.LOADING_INDICATOR)) {
                items.add(0, LoaderSeparatorMessage(Long.MAX_VALUE))
                notifyItemInserted(0)
                updateEmptyStub()
            } else if (!show && (loader?.kind == MsgKind.LOADING_INDICATOR)) {
                items.removeAt(0)
                notifyItemRemoved(0)
                updateEmptyStub()
            }
        }

        override fun onShowLoaderDown(show: Boolean) {
            // Same rule for the bottom loader, whose sid is set to 0. After removeAt, items.size
            // equals the index the loader had, so that value is reported as removed.
            val loader = items.lastOrNull()
            if (show && (loader?.kind != MsgKind.LOADING_INDICATOR)) {
                items.add(LoaderSeparatorMessage(0L))
                notifyItemInserted(items.size - 1)
                updateEmptyStub()
            } else if (!show && (loader?.kind == MsgKind.LOADING_INDICATOR)) {
                items.removeAt(items.size - 1)
                notifyItemRemoved(items.size)
                updateEmptyStub()
            }
        }
    })

    /**
     * Pages fetched here come back through attachmentsListener once it is set in
     * onAttachedToRecyclerView.
     */
    private val storage: AttachmentHistoryStorage = AttachmentHistoryStorageImpl(
        chatId, kindFilter, store, endlessScroll, Injekt.get<MessageSearch>(),
        serverHistory, localHistory, connectivityMonitor
    )

    override fun getItemViewType(position: Int): Int {
        return when (items[position].kind) {
            MsgKind.DATE_SEPARATOR -> TYPE_DATE
            MsgKind.LOADING_INDICATOR -> TYPE_LOAD
            else -> TYPE_FILE
        }
    }

    /**
     * LoadingViewHolder does not extend BaseViewHolder, so onBindViewHolder and onViewRecycled
     * skip loader rows.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType) {
            TYPE_DATE -> DateViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_chat_media_date, parent, false))
            TYPE_FILE -> FileViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_chat_media_file, parent, false))
            TYPE_LOAD -> LoadingViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_chat_list_progress, parent, false))
            else -> throw IllegalStateException("Invalid view type: $viewType")
        }
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? BaseViewHolder)?.bind(items[position])
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        (holder as? BaseViewHolder)?.unbind(true)
        super.onViewRecycled(holder)
    }

    /**
     * Reports a change from oldCount rows to the current count as range events. For example, 5 to
     * 8 rows marks rows 0 to 4 changed and inserts 3 at 5; 8 to 3 marks rows 0 to 2 changed and
     * removes 5 from 3. An empty result also sends a full refresh. It ends by trying the one-shot
     * scroll restore, since rows may only now exist.
     */
    private fun notifyDataSetChanged(oldCount: Int) {
        updateEmptyStub()
        val newCount = itemCount
        val delta = newCount - oldCount
        if ((oldCount > 0) && (newCount > 0))
            notifyItemRangeChanged(0, min(oldCount, newCount))
        if (delta > 0)
            notifyItemRangeInserted(oldCount, delta)
        else
            notifyItemRangeRemoved(newCount, -delta)
        if (newCount == 0)
            notifyDataSetChanged()
        restoreScrollPosition()
    }

    /**
     * In search mode only the not-found stub can show, otherwise only the no-items stub. Loader
     * rows count as items, so neither stub shows while a page is loading.
     */
    private fun updateEmptyStub() {
        if (inSearch) {
            noItemsStub?.visibility = View.GONE
            notFoundStub?.visibility = if (itemCount <= 0) View.VISIBLE else View.GONE
        } else {
            noItemsStub?.visibility = if (itemCount <= 0) View.VISIBLE else View.GONE
            notFoundStub?.visibility = View.GONE
        }
    }

    /**
     * The saved position is used once: it waits until the adapter is attached and has rows, then
     * is cleared so later reloads do not jump back.
     */
    private fun restoreScrollPosition() {
        val view = recyclerView
        if (view == null)
            return
        val savedScrollPosition = this.savedScrollPosition
        if ((savedScrollPosition == null) || items.isEmpty())
            return
        view.scrollToPosition(savedScrollPosition)
        this.savedScrollPosition = null
    }

    private fun filterSort(list:List<Message>): MutableList<Message> {
        // Drops messages without a server id and kinds outside kindFilter, then sorts with
        // sortMessagesByTimeReversed into the order the merge relies on.
        return list.filter { (it.sid != null) && kindFilter.contains(it) }
            .sortedWith(sortMessagesByTimeReversed)
            .toMutableList()
    }

    /**
     * Adds a DateSeparatorMessage before the first message and before every message whose
     * Clock.endOfTheMonth key differs from the previous one. For example, sorted messages A, B, C
     * where A and B share a key and C has another give Sep(A's key), A, B, Sep(C's key), C. The
     * separator's stime is that key.
     */
    private fun prepareMessageList(messages: List<Message>): List<Message> {
        val result = filterSort(messages)
        // inject date separators
        var prev = Long.MAX_VALUE
        var i = 0
        while (i < result.size) {
            val item = result[i]
            val stime = Clock.endOfTheMonth(item.stime)
            if ((i == 0) || (prev != stime)) {
                result.add(i, DateSeparatorMessage(stime))
                // Steps past the inserted separator so the loop moves on to the message it was
                // placed before.
                i++
                prev = stime
            }
            i++
        }
        return result
    }

    /**
     * Scans from the end and removes a separator left as the last row, or the earlier of two
     * adjacent separators. This keeps the one directly above its messages and cleans up after
     * merges and removals that leave a group empty.
     */
    private fun fixDates() {
        for (i in items.size - 1 downTo 0) {
            if (items[i] is DateSeparatorMessage) {
                if (i == items.size - 1)
                    items.removeAt(i)
                else if (i > 0 && items[i - 1] is DateSeparatorMessage)
                    items.removeAt(i - 1)
            }
        }
    }

    /**
     * Merges a batch into the list after it is filtered, sorted and given separators. The cursor i
     * only moves forward because both lists are in descending stime order. A separator with the
     * same key as an existing one is skipped. A message with the same non-null sid or the same
     * non-null localId replaces the existing row. Anything else is inserted before the first row
     * that is not newer, or appended at the end.
     */
    private fun insertOrUpdate(messages: List<Message>) {
        val count = itemCount
        try {
            val deltaItems = prepareMessageList(messages)
            var i = 0
            for (message in deltaItems) {
                while ((i < items.size) && (items[i].stime > message.stime)) i++
                if (i < items.size) {
                    val existing = items[i]
                    if ((existing.stime == message.stime) && (existing is DateSeparatorMessage) && (message is DateSeparatorMessage)) {
                        // just skip
                    } else if (((message.sid != null) && (existing.sid == message.sid)) ||
                        ((existing.localId != null) && (existing.localId == message.localId))) {
                        items[i] = message
                    } else {
                        items.add(i, message)
                    }
                } else {
                    items.add(message)
                }
            }
            fixDates()
        } catch (th: Throwable) {
            Log.e(TAG, th.message)
        }
        notifyDataSetChanged(count)
    }

    /**
     * Removes every run of rows whose sid lies in sidsFrom..sidsTo, treating a null sid as 0.
     * Example: sids [10, 9, 8, null, 5] with range 8..9 finds start 1 (sid 9) and end 3 (null read
     * as 0), clears rows 1 and 2, then searches again from index 1 in the shortened list.
     */
    private fun removeItems(sidsFrom: Long, sidsTo: Long) {
        val startCount = items.size
        var count = items.size
        var modified = false
        var startIndex = 0
        while (startIndex < count) {
            startIndex = (startIndex until count).find { (sidsFrom <= (items[it].sid ?: 0L)) && ((items[it].sid ?: 0L) <= sidsTo) } ?: -1
            if (startIndex == -1) break
            // A run ends at the first row outside the range, or at the list end if none is found.
            val endIndex = ((startIndex + 1) until count).find { ((items[it].sid ?: 0L) < sidsFrom) || ((items[it].sid ?: 0L) > sidsTo) } ?: count
            items.subList(startIndex, endIndex).clear()
            val delta = endIndex - startIndex
            count -= delta
            Log.d(TAG, "#removeItems $sidsFrom..$sidsTo - $startIndex..$endIndex #attaches")
            modified = true
        }
        if (modified) {
            fixDates()
            notifyDataSetChanged(startCount)
        }
    }

    /**
     * Removes every row with this sid; when anything went, the separators are tidied and the
     * change is reported against the earlier size.
     */
    private fun removeItem(sid: Long) {
        val startCount = items.size
        items.listIterator().apply {
            while (hasNext()) {
                val itemSid = next().sid
                if ((itemSid != null) && (itemSid == sid))
                    remove()
            }
        }
        if (startCount != items.size) {
            fixDates()
            notifyDataSetChanged(startCount)
        }
    }

    /**
     * Attaching starts a fresh load: upward paging is disabled, the list is emptied and the newest
     * page is requested downward. Listeners registered here receive results from then on.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
        fileService.addListener(fileTransferListener)
        storage.setListener(attachmentsListener)
        endlessScroll.enableUp = MediaScrollListener.LoaderState.DISABLED
        recyclerView.addOnScrollListener(endlessScroll)
        items.clear()
        notifyDataSetChanged(0)
        endlessScroll.onNeedMoreDown()
    }

    /**
     * Unregisters both listeners and the scroll listener and drops any pending search reload, so
     * no callback touches a detached list.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        storage.setListener(null)
        fileService.removeListener(fileTransferListener)
        super.onDetachedFromRecyclerView(recyclerView)
        recyclerView.removeOnScrollListener(endlessScroll)
        uiHandler.removeCallbacks(updateTask)
        if (this.recyclerView == recyclerView)
            this.recyclerView = null
    }

    /**
     * Common contract for separator and file rows; onBindViewHolder and onViewRecycled call bind
     * and unbind through it.
     */
    abstract inner class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        abstract fun attach()

        abstract fun detach()

        abstract fun bind(item: Message)

        abstract fun unbind(recycle: Boolean)
    }

    inner class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    }

    inner class DateViewHolder(view: View) : BaseViewHolder(view) {

        private val content: TextView = itemView.findViewById(R.id.date_text)

        override fun attach() { }

        override fun detach() { }

        override fun bind(item: Message) {
            // The separator's stime is the month key from prepareMessageList, formatted as a month
            // label.
            content.text = Clock.formatDateMonth(item.stime)
        }

        override fun unbind(recycle: Boolean) { }
    }

    inner class FileViewHolder(view: View) : BaseViewHolder(view) {

        private val extIcon: ImageView = itemView.findViewById(R.id.extension_icon)
        private val downloadIcon: ImageView = itemView.findViewById(R.id.download_icon)
        private val extensionText: TextView = itemView.findViewById(R.id.extension_text)
        private val name: TextView = itemView.findViewById(R.id.name)
        private val size: TextView = itemView.findViewById(R.id.size)
        private val timestamp: TextView = itemView.findViewById(R.id.timestamp)
        private val progress: ProgressBar = itemView.findViewById(R.id.progress)
        private val menu: View = itemView.findViewById(R.id.menu)

        /**
         * 40 dp in pixels, the width the rounded preview is built to.
         */
        private val maxWidth = dpToPx(view.context, 40f)

        private var message: FileBasedMessage? = null
        /**
         * Incremented for each new image request; a ViewAware created with an older value ignores
         * its callbacks, so a slow load cannot overwrite a newer preview in a reused row.
         */
        private var progressId = 0L
        /**
         * Key of the last preview loaded, the URL with the transfer state appended, so the same
         * preview is not reloaded on every bind.
         */
        private var previewUrl: String? = null

        /**
         * Sid of an image or video whose download this row started from a click, so bind can open
         * it once the transfer reaches DONE.
         */
        private var shouldOpenSid: Long? = null

        override fun attach() { }

        override fun detach() { }

        /**
         * Messages with a sid open in the photo viewer, which animates from the icon's on-screen
         * bounds and pages through images and videos built from the current items; otherwise a
         * cached file is opened with the external file opener.
         */
        private fun openImage(m: FileBasedMessage, fileInfo: FileTransferInfo) {
            if (m.sid != null) {
                val location = IntArray(2)
                extIcon.getLocationOnScreen(location)
                val x = location[0]
                val rect = Rect(x, location[1], x + extIcon.width,
                    location[1] + extIcon.height)
                PhotoViewer.show(
                    activity, PhotoAttachmentDataSource(
                        chatId, MsgKindFilterImpl(listOf(MsgKind.IMAGE, MsgKind.VIDEO)), store, !inSearch, m.sid, items
                    ), m.sid, m.localId, rect
                )
            } else if (fileInfo.cachedPathName != null) {
                openFile(activity, fileService, m)
            }
        }

        init {
            view.setOnClickListener {
                // ignore a repeated click on the same view within ONCE_CLICK_TIMEOUT
                val identityHashCode = System.identityHashCode(it)
                if ((setOnClickOnceListener_lastView == identityHashCode)
                    && (SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT)) return@setOnClickListener
                setOnClickOnceListener_lastView = identityHashCode
                setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
                val m = message ?: return@setOnClickListener
                val fileInfo = fileService.statusForFileAttachment(m)
                when (m.kind) {
                    // Plain files open once downloaded and restart when paused or failed; a queued
                    // transfer ignores the click.
                    MsgKind.FILE -> {
                        when (fileInfo.state) {
                            FileTransferState.DONE -> {
                                if (fileInfo.cachedPathName != null) {
                                    openFile(activity, fileService, m)
                                }
                            }
                            FileTransferState.QUEUED -> { }
                            FileTransferState.PAUSED,
                            FileTransferState.FAILED -> {
                                fileService.start(m, false)
                            }
                            else -> { }
                        }
                    }
                    MsgKind.IMAGE,
                    MsgKind.VIDEO -> {
                        when {
                            fileInfo.state == FileTransferState.QUEUED -> {
                            }
                            fileInfo.state == FileTransferState.FAILED
                                    || fileInfo.state == FileTransferState.PAUSED -> {
                                // Stored before starting so that the bind triggered by the later
                                // DONE update opens the viewer without a second click.
                                shouldOpenSid = m.sid
                                fileService.start(m, false)
                            }
                            fileInfo.state == FileTransferState.DONE -> {
                                openImage(m, fileInfo)
                            }
                        }
                    }
                    else -> {
                    }
                }
            }
            menu.setOnClickListener {
                // ignore a repeated click on the same view within ONCE_CLICK_TIMEOUT
                val identityHashCode = System.identityHashCode(it)
                if ((setOnClickOnceListener_lastView == identityHashCode)
                    && (SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT)) return@setOnClickListener
                setOnClickOnceListener_lastView = identityHashCode
                setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
                // The menu is built on each click from the current file state: copy link and
                // forward always appear, while save and share appear only when the cached file
                // exists on disk.
                val c = it?.context ?: return@setOnClickListener
                val m = message ?: return@setOnClickListener
                val popup = PopupMenu(c, menu, Gravity.END)
                    // String resource ids double as menu item ids, and the numbers 10 to 40 fix
                    // the display order.
                    popup.menu.add(0, R.string.file_copy_link, 10, R.string.file_copy_link)
                    popup.menu.add(0, R.string.action_forward, 20, R.string.action_forward)
                    val status = fileService.statusForFileAttachment(m)
                    val path = status.cachedPathName
                    if ((path != null) && File(path).exists()) {
                        val galleryTitle = if ((message is ImageMessage) || (message is VideoMessage)) {
                            R.string.file_action_to_gallery
                        } else R.string.file_action_to_downloads

                        // The save entry also depends on a development build flag; both its
                        // gallery and downloads titles call the same save helper.
                        if (BuildType.devFeatures.ui.showSaveToMenu)
                            popup.menu.add(0, galleryTitle, 30, galleryTitle)

                        popup.menu.add(0, R.string.file_share_stream, 40, R.string.file_share_stream)
                    }
                    popup.setOnMenuItemClickListener {
                        when(it.itemId) {
                            R.string.file_copy_link -> fileService.makePublicUri(m)
                            R.string.action_forward -> ForwardingActivity.show(activity, JsonDraft.ForwardList.fromMessage(m))
                            R.string.file_action_to_gallery -> saveToGalleryAsync(activity, fileService, m)
                            R.string.file_action_to_downloads -> saveToGalleryAsync(activity, fileService, m)
                            R.string.file_share_stream -> shareFileStream(activity, fileService, m) { intent -> activity.startActivity(intent) }
                        }
                        true
                    }
                    popup.show()
            }
        }

        /**
         * The extension is the text after the last dot, or empty when there is none; for example
         * "report.PDF" shows "PDF" and its lowercase form picks the office icon. The label is
         * hidden but keeps its space for non-file kinds whose cached file exists, and the icon
         * stays half transparent until the transfer is DONE.
         */
        private fun updateExtensionIcon(m: FileBasedMessage, fileInfo: FileTransferInfo) {
            val ext = m.data.name.substringAfterLast(".", "")
            val path = fileInfo.cachedPathName
            val hasImage = (m.kind != MsgKind.FILE) && (File(path ?: "").exists())
            extensionText.visibility = if (hasImage) View.INVISIBLE else View.VISIBLE
            extensionText.text = ext

            val icon = if (OFFICE_FILES.contains(ext.lowercase(Locale.getDefault()))) {
                R.drawable.file_manager_office_icon
            } else {
                R.drawable.file_manager_other_icon
            }
            extIcon.setImageResource(icon)
            extIcon.alpha = if (fileInfo.state == FileTransferState.DONE) 1f else 0.5f
        }

        /**
         * A message that is not file-based clears the row's message, so later clicks and menu
         * actions do nothing.
         */
        override fun bind(item: Message) {
            val message = item as? FileBasedMessage
            this.message = message
            if (message == null) return

            val fileInfo = fileService.statusForFileAttachment(message)

            name.text = message.data.name
            // Clears a pending open that belonged to a different message, which happens when the
            // row is reused.
            if (message.sid != shouldOpenSid) shouldOpenSid = null

            // loadPreview returns false only for messages without a preview, so plain files always
            // get the extension icon.
            if (!loadPreview(fileInfo))
                updateExtensionIcon(message, fileInfo)

            // While a transfer runs, progress is a fraction of the size: 1000 bytes at 0.25 shows
            // 250 of 1000.
            size.text = when (fileInfo.state) {
                FileTransferState.IN_PROGRESS,
                FileTransferState.QUEUED -> formatFileSizeOf((message.data.size * fileInfo.progress).toLong(), message.data.size)
                else -> formatFileSizeFloat(message.data.size)
            }

            downloadIcon.visibility = when (fileInfo.state) {
                FileTransferState.DONE,
                FileTransferState.IN_PROGRESS,
                FileTransferState.QUEUED -> View.GONE
                else -> View.VISIBLE
            }

            timestamp.text = activity.getString(R.string.chat_media_timestamp,
                Clock.formatChatMediaDate(message.stime), Clock.formatChatMediaTime(message.stime))

            timestamp.visibility = when (fileInfo.state) {
                FileTransferState.IN_PROGRESS,
                FileTransferState.QUEUED -> View.GONE
                else -> View.VISIBLE
            }

            // The same fraction as a percentage, so 0.25 sets the bar to 25.
            progress.progress = (fileInfo.progress * 100).toInt()
            progress.visibility = when (fileInfo.state) {
                FileTransferState.IN_PROGRESS,
                FileTransferState.QUEUED -> View.VISIBLE
                else -> View.INVISIBLE
            }

            // Finishes a click-started download by opening the viewer once, then clears the flag
            // so later binds do not reopen it.
            if ((fileInfo.state == FileTransferState.DONE) && (shouldOpenSid == message.sid)) {
                shouldOpenSid = null
                openImage(message, fileInfo)
            }
        }

        /**
         * Only images and videos have previews; anything else returns false to its caller.
         */
        private fun loadPreview(status: FileTransferInfo): Boolean {
            val message = message ?: return false

            val previewInfo = when (message) {
                is ImageMessage -> PreviewInfo(
                    message.data.preview_url,
                    message.data.size
                )
                is VideoMessage -> PreviewInfo(
                    message.data.preview_url,
                    message.data.size
                )
                else -> null
            } ?: return false

            val meaninglessPreview = PreviewBuilder.isPreviewMeaningless(
                message.kind, previewInfo.size)
            var previewUrl = ""

            val file = File(status.cachedPathName ?: "")
            // A local file is used only for outgoing messages whose cached file exists and has
            // exactly the size on record.
            val hasLocalFile = message.flags.outgoing
                    && (status.cachedPathName != null)
                    && file.exists()
                    && (file.length() == previewInfo.size)

            // File.length returns 0 for a missing file, so automatic preview needs a cached file
            // over 2 MiB (2,097,152 bytes), a meaningful preview, a sent message and a network
            // connection.
            var autoPreview = message.isSent
                    && !meaninglessPreview
                    && (file.length() > 2 * 1024 * 1024)
                    && itemView.context.isInternetAvailable()

            // A paused transfer is resumed on the next UI loop pass when its preview is
            // meaningless or automatic download is allowed for its kind and size.
            if ((status.state == FileTransferState.PAUSED)
                && (meaninglessPreview ||
                    settings.allowAutoDownload(message.kind, previewInfo.size, connectivityMonitor)
                )
            ) itemView.post { fileService.start(message, true) }

            when {
                // Source order: a local file when one fits and no automatic preview applies, the
                // cached path when the preview is meaningless, and otherwise the server preview
                // link if present.
                hasLocalFile && !autoPreview -> previewUrl = "file://${status.cachedPathName}"
                meaninglessPreview -> previewUrl = "file://${status.cachedPathName}"
                else -> previewInfo.url?.toUri()?.let {
                    previewUrl = it
                }
            }

            // A new URL or a new transfer state triggers a refresh, but the key is stored and an
            // image requested only when one of the three listed conditions holds; otherwise the
            // next bind checks again.
            if ((previewUrl + status.state) != this.previewUrl) {
                updateExtensionIcon(message, status)
                if (meaninglessPreview
                    || (hasLocalFile && !autoPreview)
                    || status.state == FileTransferState.DONE) {
                    this.previewUrl = previewUrl + status.state
                    progressId++
                    if (previewUrl.isNotEmpty())
                        ImageLoader.getInstance().displayImage(previewUrl, ViewAware(progressId, extIcon))
                }
            }
            return true
        }

        /**
         * Only recycling clears the image and the pending open, and resetting the key makes the
         * next bind request its preview again.
         */
        override fun unbind(recycle: Boolean) {
            if (recycle) {
                extIcon.setImageBitmap(null)
                previewUrl = null
                shouldOpenSid = null
            }
        }

        /**
         * Image target that drops results from stale requests by comparing its id with the row's
         * current progressId, and turns accepted images into rounded previews.
         */
        inner class ViewAware(private val id: Long, imageView: ImageView) :
            ImageViewAware(imageView, true) {

            fun getProgressId(): Long {
                return id
            }

            private fun getRoundedDrawable(bitmap: Bitmap?): Bitmap? {
                return PreviewBuilder.buildPreviewFromBitmap(
                    extIcon.context, bitmap, true, maxWidth, true)
            }

            /**
             * A ColorDrawable has no intrinsic size, so the icon's minimum size is used; other
             * drawables are drawn at their intrinsic size into an ARGB_8888 bitmap. Any exception
             * is printed and yields null, which clears the image.
             */
            private fun getRoundedDrawable(drawable: Drawable?): Bitmap? {
                try {
                    val bitmap: Bitmap? = when {
                        drawable == null -> null
                        drawable is ColorDrawable -> Bitmap.createBitmap(extIcon.minimumWidth, extIcon.minimumHeight, Bitmap.Config.ARGB_8888)
                        else -> Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
                    }
                    if (drawable != null && bitmap != null) {
                        val canvas = Canvas(bitmap)
                        drawable.setBounds(0, 0, bitmap.width, bitmap.height)
                        drawable.draw(canvas)
                    }
                    return getRoundedDrawable(bitmap)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return null
            }

            /**
             * A loaded preview hides the extension label; a null result clears the image.
             * Invalidation is posted so the redraw happens after the current layout pass.
             */
            private fun updateImage(bitmap: Bitmap?, view: View) {
                if (bitmap != null) {
                    extensionText.visibility = View.GONE
                    super.setImageBitmapInto(bitmap, view)
                } else {
                    super.setImageDrawableInto(null, view)
                }
                view.post {
                    view.invalidate()
                }
            }

            override fun setImageDrawableInto(drawable: Drawable?, view: View) {
                if (progressId == id) updateImage(getRoundedDrawable(drawable), view)
            }

            override fun setImageBitmapInto(bitmap: Bitmap?, view: View) {
                if (progressId == id) updateImage(getRoundedDrawable(bitmap), view)
            }
        }
    }

    /**
     * Preview link and byte size of an image or video, read from either message type so
     * loadPreview can handle both the same way.
     */
    private class PreviewInfo(
        val url: FileBasedMessage.PayloadLink?,
        val size: Long
    )
}
