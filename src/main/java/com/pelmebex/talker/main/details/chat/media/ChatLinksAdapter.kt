/*
 * Shows a chat's shared links as a RecyclerView list, newest first, with month separator rows and
 * loader rows at the top and bottom. Pages come from an AttachmentHistoryStorage that the
 * MediaScrollListener drives as the user scrolls. The storage reports back through
 * attachmentsListener, whose handlers merge or remove rows and then call
 * notifyDataSetChanged(oldCount) to update the empty stubs, the item notifications and the saved
 * scroll position. Search mode resets the storage and reloads through updateTask, delayed by 500
 * ms for typed queries. Link rows that lack metadata ask the LinkInfo service for it, and
 * linkerListener later refreshes those rows by sid.
 */
package com.pelmebex.talker.main.details.chat.media

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView

import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.chat.DateSeparatorMessage
import com.pelmebex.talker.main.details.chat.LoaderSeparatorMessage
import com.pelmebex.talker.pick.ForwardingActivity
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener

import ellevio.api.JsonDraft
import ellevio.classes.LinkInfoImpl
import ellevio.db.AttachmentHistoryStorageImpl
import ellevio.db.MsgKindFilterImpl
import ellevio.messenger.AttachmentHistoryStorage
import ellevio.messenger.ConnectivityMonitor
import ellevio.messenger.HistoryStore
import ellevio.messenger.LinkInfo
import ellevio.messenger.LocalHistoryStorage
import ellevio.messenger.Message
import ellevio.messenger.MsgKind
import ellevio.messenger.MsgKindFilter
import ellevio.messenger.ServerHistory
import ellevio.messenger.TextMessage
import ellevio.messenger.sortMessagesByTimeReversed
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.singletons.PreviewBuilder
import ellevio.singletons.UriUtils
import ellevio.ui.elements.BaseTabbedFragment
import ellevio.ui.elements.MediaScrollListener
import ellevio.utils.RecyclerViewScrollPosition
import ellevio.utils.copyToClipboard
import ellevio.utils.dpToPx
import ellevio.utils.openUrlWithBrowser
import ellevio.utils.scrollToPosition
import ellevio.utils.setOnClickOnceListener
import ellevio.utils.showToast
import ellevio.utils.uiHandler

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Adapter for the links tab; noItemsStub is shown when the normal list is empty and notFoundStub
 * when a search finds nothing, and either may be null.
 */
class ChatLinksAdapter(
    private val activity: Activity,
    private val chatId: String,
    store: HistoryStore,
    serverHistory: ServerHistory,
    localHistory: LocalHistoryStorage,
    connectivityMonitor: ConnectivityMonitor,
    private val noItemsStub: View?,
    private val notFoundStub: View?,
    savedScrollPosition: RecyclerViewScrollPosition?,
    initialSearchQuery: String? = null
) : BaseTabbedFragment.TabAdapter() {

    companion object {
        private const val TAG = "ChatLinksAdapter"
        private const val LIMIT = 20

        private const val TYPE_LINK = 0
        private const val TYPE_DATE = 1
        private const val TYPE_LOAD = 2

        /**
         * Shared by all instances and admits only LINK messages; it filters loaded pages, picks
         * paging anchors and decides whether bulk removals apply here.
         */
        private val kindFilter: MsgKindFilter = MsgKindFilterImpl(listOf(MsgKind.LINK))
    }

    /**
     * Kept until the first non-empty list is shown while attached, then cleared so the position is
     * applied only once.
     */
    private var savedScrollPosition: RecyclerViewScrollPosition? = savedScrollPosition

    private var recyclerView: RecyclerView? = null

    private var inSearch: Boolean = false
    /**
     * Passed to every storage fetch; an empty string means no filter.
     */
    private var searchQuery: String = initialSearchQuery ?: ""

    init {
        // A non-null initial query, even an empty one, starts the adapter in search mode.
        if (initialSearchQuery != null) {
            inSearch = true
        }
    }

    /**
     * If the query is already empty, onSearchQueryChange returns at once and nothing reloads;
     * otherwise the query is cleared and the full list is reloaded.
     */
    override fun onSearchOpen() {
        inSearch = true
        onSearchQueryChange("")
    }

    override fun onSearchClose() {
        inSearch = false

        // A reload is needed only when a filter was active; with an empty query the rows already
        // match, so only the stubs switch from not-found to no-items.
        if (searchQuery.isNotEmpty()) {
            // A debounced reload may still be queued; without cancelling it, it would run a second
            // time after this immediate one.
            uiHandler.removeCallbacks(updateTask)
            storage.resetAndClear()
            searchQuery = ""
            updateTask.run()
        } else {
            updateEmptyStub()
        }
    }

    /**
     * Clearing then calling notifyDataSetChanged(0) ends in a full refresh because the count is
     * zero. Downward loading is re-enabled before the first page is requested, and that page
     * arrives later through attachmentsListener.
     */
    private val updateTask = Runnable {
        items.clear()
        notifyDataSetChanged(0)
        endlessScroll.enableDown = MediaScrollListener.LoaderState.ENABLED
        endlessScroll.onNeedMoreDown()
    }

    override fun onSearchQueryChange(query: String) {
        // Outside search mode, or when the text has not changed, nothing is reset.
        if (!inSearch || searchQuery == query) {
            return
        }
        uiHandler.removeCallbacks(updateTask)
        // The storage is reset on every change, so results for an older query cannot be merged
        // into the new list.
        storage.resetAndClear()

        searchQuery = query

        if (query.isNotBlank()) {
            // Typing "abc" quickly posts three times, but each post removes the previous one, so
            // only one reload runs 500 ms after the last key; a blank query reloads at once.
            uiHandler.postDelayed(updateTask, 500)
        } else {
            updateTask.run()
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Every kind other than loader and date separator is drawn as a link row.
        return when (items[position].kind) {
            MsgKind.LOADING_INDICATOR -> TYPE_LOAD
            MsgKind.DATE_SEPARATOR -> TYPE_DATE
            else -> TYPE_LINK
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            TYPE_LINK -> {
                val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_chat_media_link, parent, false)
                return LinkViewHolder(v)
            }
            TYPE_DATE -> {
                val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_chat_media_date, parent, false)
                return DateViewHolder(v)
            }
            TYPE_LOAD -> {
                val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_chat_list_progress, parent, false)
                return LoadingViewHolder(v)
            }
        }
        // Reached only for a view type that getItemViewType never returns.
        throw IllegalStateException("Invalid view type: $viewType")
    }

    override fun getItemCount(): Int = items.size

    /**
     * LoadingViewHolder is not a BaseViewHolder, so the as? cast skips binding for loader rows.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? BaseViewHolder)?.bind(items[position])
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        (holder as? BaseViewHolder)?.unbind(true)
        super.onViewRecycled(holder)
    }

    /**
     * Turns a size change into range notifications. From 5 to 8 rows, rows 0..4 are marked changed
     * and 5..7 inserted. From 8 to 3, rows 0..2 are changed and 3..7 removed. An empty result also
     * triggers a full refresh.
     */
    private fun notifyDataSetChanged(oldItemsCount: Int) {
        updateEmptyStub()
        val itemsCount = itemCount
        val countChanged = itemsCount - oldItemsCount
        if (oldItemsCount > 0 && itemsCount > 0) {
            notifyItemRangeChanged(0, Math.min(oldItemsCount, itemsCount))
        }
        if (countChanged > 0) {
            notifyItemRangeInserted(oldItemsCount, countChanged)
        } else {
            notifyItemRangeRemoved(itemsCount, -countChanged)
        }
        if (itemsCount == 0) {
            notifyDataSetChanged()
        }
        // Runs last so the saved position is applied only after the new rows are reported.
        restoreScrollPosition()
    }

    /**
     * In search mode only the not-found stub can show; otherwise only the no-items stub can, and
     * each shows only when the list has no rows, loader rows included.
     */
    private fun updateEmptyStub() {
        if (inSearch) {
            noItemsStub?.visibility = View.GONE
            notFoundStub?.visibility = if (itemCount > 0) View.GONE else View.VISIBLE
        } else {
            noItemsStub?.visibility = if (itemCount > 0) View.GONE else View.VISIBLE
            notFoundStub?.visibility = View.GONE
        }
    }

    private fun restoreScrollPosition() {
        recyclerView?.let { recyclerView ->
            val savedScrollPosition = savedScrollPosition
            // Waits for a non-empty list, because scrolling an empty list could not restore
            // anything.
            if (savedScrollPosition != null && items.isNotEmpty()) {
                recyclerView.scrollToPosition(savedScrollPosition)
                this@ChatLinksAdapter.savedScrollPosition = null
            }
        }
    }

    /**
     * Drops messages without a sid and any non-link kind. insertOrUpdate advances while the
     * existing stime is greater than the new one, so it expects this sort to give descending
     * stime.
     */
    private fun filterSort(message: List<Message>): MutableList<Message> =
        message.asSequence().filter {
            (it.sid != null) && kindFilter.contains(it)
        }.toMutableList().apply {
            sortWith(sortMessagesByTimeReversed)
        }

    // Puts a month separator in front of the first message of every month
    private fun prepareMessageList(message: List<Message>): MutableList<Message> =
        filterSort(message).apply {
            // Month values for stimes in March, March and February become [sep(March), a, b,
            // sep(February), c]; index 0 always gets a separator, whatever lastTime holds.
            var lastTime = Long.MAX_VALUE
            var index = 0
            while (index < size) {
                val time = Clock.endOfTheMonth(this[index].stime)
                if (index == 0 || (lastTime != time)) {
                    add(index, DateSeparatorMessage(time))
                    // Steps past the separator just inserted so that the message it precedes is
                    // not checked again.
                    index++
                    lastTime = time
                }
                index++
            }
        }

    /**
     * Walks from the end because removals shift later indices. A separator left as the last row
     * has no messages under it and is removed. When two separators are adjacent, the earlier one
     * is removed: [S1, S2, m] becomes [S2, m].
     */
    private fun fixDates() {
        for (i in items.size - 1 downTo 0) {
            if (items[i] is DateSeparatorMessage) {
                if (i == items.size - 1) {
                    items.removeAt(i)
                } else if (i > 0) {
                    if (items[i - 1] is DateSeparatorMessage) {
                        items.removeAt(i - 1)
                    }
                }
            }
        }
    }

    /**
     * Merges a prepared batch into items in a single forward pass. This works because both lists
     * share one order, so prepareIndex never has to move back. For example, with items [a(30),
     * b(10)] and new c(20), the index stops at b and c is inserted between them.
     */
    private fun insertOrUpdate(list: List<Message>) {
        val size = itemCount
        try {
            val preparedList = prepareMessageList(list)

            var prepareIndex = 0
            for (new in preparedList) {
                while ((prepareIndex < items.size) && (items[prepareIndex].stime > new.stime)) {
                    prepareIndex++
                }
                if (prepareIndex < items.size) {
                    val current = items[prepareIndex]
                    // A separator for a month that is already shown is skipped; the index stays
                    // put, so the next message is placed from the same spot.
                    if (current.stime == new.stime && current is DateSeparatorMessage && new is DateSeparatorMessage) {
                        continue
                    }
                    // A matching sid, or a matching non-null localId, replaces the row in place
                    // instead of adding a duplicate.
                    if (new.sid != null && current.sid == new.sid ||
                        current.localId != null && current.localId == new.localId
                    ) {
                        items[prepareIndex] = new
                    } else {
                        items.add(prepareIndex, new)
                    }
                } else {
                    items.add(new)
                }
            }
            fixDates()
        } catch (e: Throwable) {
            Log.e(TAG, e.message)
        }

        notifyDataSetChanged(size)
    }

    // Removes every run of items whose sid (missing sid counts as 0) lies in fromSid..toSid
    private fun removeItems(fromSid: Long, toSid: Long) {
        val size = itemCount
        var itemsSize = items.size
        var updated = false

        var fromIndex = 0
        while (fromIndex < itemsSize) {
            // After a run is cleared, fromIndex already points at the first row past it, so the
            // search resumes there.
            fromIndex = items.indexOfSidFrom(fromIndex) { sid -> sid in fromSid..toSid }
            if (fromIndex == -1) {
                break
            }
            // The run ends at the first row outside the range. For sids [null, 5, 6, 9] and range
            // 5..6, fromIndex is 1 and toIndex is 3, which leaves [null, 9].
            var toIndex = items.indexOfSidFrom(fromIndex + 1) { sid -> sid < fromSid || sid > toSid }
            if (toIndex == -1) {
                toIndex = itemsSize
            }
            items.subList(fromIndex, toIndex).clear()
            itemsSize -= (toIndex - fromIndex)
            Log.d(
                TAG,
                "#removeItems $fromSid..$toSid - $fromIndex..$toIndex #attaches"
            )
            updated = true
        }
        if (updated) {
            fixDates()
            notifyDataSetChanged(size)
        }
    }

    /**
     * Returns -1 when startIndex is out of bounds or no row matches; a null sid is tested as 0.
     */
    private fun MutableList<Message>.indexOfSidFrom(startIndex: Int, predicate: (Long) -> Boolean): Int {
        if (startIndex >= 0 && startIndex < size) {
            for (index in startIndex until size) {
                if (predicate(this[index].sid ?: 0L)) {
                    return index
                }
            }
        }
        return -1
    }

    /**
     * Removes every row with this sid and notifies only when at least one row was removed.
     */
    private fun removeItem(sid: Long) {
        val size = itemCount
        val it = items.listIterator()
        while (it.hasNext()) {
            if (it.next().sid == sid) {
                it.remove()
            }
        }
        if (size != items.size) {
            fixDates()
            notifyDataSetChanged(size)
        }
    }

    /**
     * Shared link-metadata service; linkerListener is registered with it only while the adapter is
     * attached.
     */
    private val linker = Injekt.get<LinkInfo>()

    /**
     * Rows in display order: link messages, month separators, and loader rows at the very top or
     * bottom.
     */
    private val items = mutableListOf<Message>()

    /**
     * Loading up anchors on the first link row and loading down on the last one. Without such a
     * row, or without its sid, both directions fall back to fetchLatest. The two fetch calls swap
     * the positions of LIMIT and 0.
     */
    private val endlessScroll = MediaScrollListener(object : MediaScrollListener.Delegate {
        override fun loadingUp() {
            val lastMessage = items.firstOrNull { kindFilter.contains(it) }
            if (lastMessage == null || lastMessage.sid == null) {
                storage.fetchLatest(LIMIT, searchQuery)
            } else {
                Log.d(TAG, "#loadingUp ${lastMessage.sid} in $chatId")
                storage.fetch(lastMessage.sid, 0, LIMIT, searchQuery)
            }
        }

        override fun loadingDown() {
            val lastMessage = items.lastOrNull { kindFilter.contains(it) }
            if (lastMessage == null || lastMessage.sid == null) {
                storage.fetchLatest(LIMIT, searchQuery)
            } else {
                Log.d(TAG, "#loadingDown ${lastMessage.sid} in $chatId")
                storage.fetch(lastMessage.sid, LIMIT, 0, searchQuery)
            }
        }

        override fun onShowLoaderUp(show: Boolean) {
            val top = items.firstOrNull()
            // The kind check keeps a second loader row from being added when the loader is shown
            // twice in a row.
            if (show && top?.kind != MsgKind.LOADING_INDICATOR) {
                items.add(0, LoaderSeparatorMessage(Long.MAX_VALUE))
                notifyItemInserted(0)
                updateEmptyStub()
            } else if (!show && top?.kind == MsgKind.LOADING_INDICATOR) {
                items.removeAt(0)
                notifyItemRemoved(0)
                updateEmptyStub()
            }
        }

        override fun onShowLoaderDown(show: Boolean) {
            val bottom = items.lastOrNull()
            if (show && bottom?.kind != MsgKind.LOADING_INDICATOR) {
                items.add(LoaderSeparatorMessage(0))
                notifyItemInserted(items.size - 1)
                updateEmptyStub()
            } else if (!show && bottom?.kind == MsgKind.LOADING_INDICATOR) {
                items.removeAt(items.size - 1)
                // After the removal, items.size equals the index the loader row had.
                notifyItemRemoved(items.size)
                updateEmptyStub()
            }
        }
    })

    /**
     * Declared after endlessScroll because this initializer passes it in, and Kotlin runs property
     * initializers in declaration order.
     */
    private val storage: AttachmentHistoryStorage = AttachmentHistoryStorageImpl(
        chatId, kindFilter, store, endlessScroll, Injekt.get(), serverHistory, localHistory, connectivityMonitor
    )

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView

        linker.addListener(linkerListener)
        storage.setListener(attachmentsListener)
        // Loading starts from the newest page and grows downward; upward loading stays off until
        // the listener enables it.
        endlessScroll.enableUp = MediaScrollListener.LoaderState.DISABLED
        recyclerView.addOnScrollListener(endlessScroll)

        items.clear()
        notifyDataSetChanged(0)
        // The first page arrives through attachmentsListener, which is registered just above.
        endlessScroll.onNeedMoreDown()
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        recyclerView.removeOnScrollListener(endlessScroll)
        // Stops a queued search reload from touching the storage after detach.
        uiHandler.removeCallbacks(updateTask)

        // Clears the reference only if it is the same view, so a newer attachment is left intact.
        if (this.recyclerView == recyclerView) {
            this.recyclerView = null
        }
        storage.setListener(null)
        linker.removeListener(linkerListener)
    }

    private val attachmentsListener = object : AttachmentHistoryStorage.Listener {
        override fun onAttachmentAdded(message: Message) {
            insertOrUpdate(listOf(message))
        }

        override fun onAttachmentRemoved(
            chatId: String,
            sid: Long?,
            localId: String?
        ) {
            // An event without a sid leaves the list unchanged.
            if (sid != null) {
                removeItem(sid)
            }
        }

        override fun onAttachmentsRemoved(
            chatId: String?,
            kind: MsgKind?,
            fromSid: Long,
            toSid: Long
        ) {
            // A null kind is treated as applying to every kind; a known non-link kind is ignored.
            if (kind != null && !kindFilter.containsKind(kind)) {
                return
            }
            removeItems(fromSid, toSid)
        }

        override fun onAttachmentUpdated(message: Message) {
            insertOrUpdate(listOf(message))
        }

        override fun onAttachmentsLoaded(chatId: String, added: List<Message>) {
            // Empty batches skip the merge and its notifications.
            if (!added.isNullOrEmpty()) {
                insertOrUpdate(added)
            }
        }

        // Completion needs no action, because the rows already arrived in earlier callbacks.
        override fun onAttachmentsLoadedCompletely(chatId: String) = Unit
    }

    /**
     * Base for holders that take a row; unbind(true) is called when the view is recycled.
     */
    abstract inner class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bind(item: Message)
        abstract fun unbind(recycle: Boolean)
    }

    inner class DateViewHolder(view: View) : BaseViewHolder(view) {
        private val content = itemView.findViewById<TextView>(R.id.date_text)

        override fun bind(item: Message) {
            content.text = Clock.formatDateMonth(item.stime)
        }

        override fun unbind(recycle: Boolean) = Unit
    }

    inner class LinkViewHolder(view: View) : BaseViewHolder(view) {
        private val preview: ImageView = itemView.findViewById(R.id.preview)
        private val previewText: TextView = itemView.findViewById(R.id.preview_text)
        private val title: TextView = itemView.findViewById(R.id.title)
        private val description: TextView = itemView.findViewById(R.id.description)
        private val url: TextView = itemView.findViewById(R.id.url)
        val menu: View = itemView.findViewById(R.id.menu)

        /**
         * Size limit, 40 dp in pixels, passed to PreviewBuilder for the preview image.
         */
        private val maxWidth = dpToPx(view.context, 40f)

        /**
         * URL of the image last requested, so rebinding the same URL does not start a second load.
         */
        private var previewUrl: String? = null
        /**
         * Raised on each new image load; ViewAware and LoaderListener act only if their id still
         * matches, so a late result for an earlier URL cannot overwrite the current row.
         */
        private var progressId: Long = 0

        init {
            // Reads message when clicked, so the row always opens the link it is bound to at that
            // moment.
            view.setOnClickOnceListener {
                message?.link?.let { link ->
                    if (!link.uri.isNullOrEmpty()) {
                        activity.openUrlWithBrowser(link.uri!!)
                    }
                }
            }
            // The string resource ids serve as menu item ids, which lets the click handler match
            // them directly.
            menu.setOnClickOnceListener { view ->
                if (view != null) {
                    message?.let { message ->
                        message.link?.let { link ->
                            if (!link.uri.isNullOrEmpty()) {
                                val uri = link.uri!!
                                val menuBuilder = PopupMenu(view.context, menu, Gravity.END)
                                menuBuilder.menu.add(0, R.string.action_copy, 1, R.string.action_copy)
                                menuBuilder.menu.add(0, R.string.action_forward, 2, R.string.action_forward)
                                menuBuilder.setOnMenuItemClickListener { item ->
                                    when (item.itemId) {
                                        R.string.action_copy -> {
                                            activity.copyToClipboard(uri, uri)
                                            activity.showToast(activity.getString(R.string.link_copied))
                                        }
                                        R.string.action_forward -> {
                                            ForwardingActivity.show(activity, JsonDraft.ForwardList.fromMessage(message))
                                        }
                                    }
                                    true
                                }
                                menuBuilder.show()
                            }
                        }
                    }
                }
            }
        }

        /**
         * Set by bind; null for rows that are not TextMessage, in which case clicks do nothing.
         */
        var message: TextMessage? = null

        private fun getToDomain(url: String): String {
            val protocolEnds = url.substringAfter(":")
            val toDomain = if (protocolEnds.startsWith("//")) {
                protocolEnds.substringAfter("//")
            } else {
                protocolEnds
            }
            return toDomain.substringBefore("/")
        }

        override fun bind(item: Message) {
            this.message = item as? TextMessage
            this.message?.link?.let {
                var link = it
                // A link with no stored metadata may already have an answer in the linker's
                // results, which replaces the link shown here.
                if (link.preview_url == null && link.title == null &&
                    link.description == null && UriUtils.isHttpUrl(link.uri)
                ) {
                    linker.get(link.uri)?.let {
                        link = it
                    }
                }
                // An empty or missing title falls back to the domain part of the URI.
                this.title.text = link.title?.let { title ->
                    if (title.isNotEmpty()) title else null
                } ?: getToDomain(link.uri)
                description.text = link.description
                description.visibility = if (link.description.isNullOrEmpty()) View.GONE else View.VISIBLE
                previewText.text = this.title.text
                // INVISIBLE rather than GONE keeps the text's space in the layout while an image
                // is shown.
                previewText.visibility = if (link.preview_url.isNullOrEmpty()) View.VISIBLE else View.INVISIBLE
                url.text = link.uri
                // loadPreview returns false only for an empty preview URL.
                if (!loadPreview(link.preview_url ?: "")) {
                    setDefaultPreview()
                    val normalizedUrl = UriUtils.normalizeScheme(link.uri)
                    if (link.preview_url == null && link.title == null &&
                        link.description == null && UriUtils.isHttpUrl(normalizedUrl)
                    ) {
                        // Records this row's sid under the normalized URL so linkerListener can
                        // refresh it when the metadata arrives.
                        linkRequests.getOrPut(normalizedUrl) { mutableSetOf() }.also { t ->
                            item.sid?.let { t.add(it) }
                        }
                        linker.get(link.uri)
                    }
                }
            }
        }

        private fun setDefaultPreview() {
            preview.setImageResource(R.drawable.file_manager_no_preview_icon)
            previewText.visibility = View.VISIBLE
        }

        /**
         * Returns true for any non-empty URL, but starts a new load only when it differs from the
         * one last requested.
         */
        private fun loadPreview(url: String): Boolean =
            if (url.isNotEmpty() && url != previewUrl) {
                previewUrl = url
                progressId += 1
                LinkInfoImpl.linkPreviewLoader.displayImage(
                    url, ViewAware(progressId, preview), LoaderListener(progressId)
                )
                true
            } else {
                url.isNotEmpty()
            }

        override fun unbind(recycle: Boolean) {
            if (recycle) {
                preview.setImageBitmap(null)
                previewUrl = null
            }
        }

        inner class LoaderListener(val id: Long) : ImageLoadingListener {
            /**
             * Falls back to the placeholder only if no newer load has started since this one.
             */
            override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {
                if (progressId == id) {
                    setDefaultPreview()
                }
            }

            override fun onLoadingCancelled(imageUri: String?, view: View?) {
                onLoadingFailed(imageUri, view, null)
            }

            override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) = Unit

            override fun onLoadingStarted(imageUri: String?, view: View?) = Unit
        }

        /**
         * Converts every drawable or bitmap the loader delivers through
         * PreviewBuilder.buildPreviewFromBitmap before it is shown.
         */
        inner class ViewAware(
            val id: Long,
            imageView: ImageView
        ) : ImageViewAware(imageView, true) {

            private fun getRoundedDrawable(bitmap: Bitmap?): Bitmap? =
                PreviewBuilder.buildPreviewFromBitmap(preview.context, bitmap, true, maxWidth, true)

            /**
             * A ColorDrawable has no intrinsic size, so the ImageView's minimum size is used
             * instead. Any failure, such as a zero size, is caught and yields null.
             */
            private fun getRoundedDrawable(drawable: Drawable?): Bitmap? {
                return try {
                    val bitmap: Bitmap? = when (drawable) {
                        null -> null
                        is ColorDrawable -> Bitmap.createBitmap(
                            preview.minimumWidth, preview.minimumHeight, Bitmap.Config.ARGB_8888
                        )
                        else -> Bitmap.createBitmap(
                            drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888
                        )
                    }
                    if (drawable != null && bitmap != null) {
                        val canvas = Canvas(bitmap)
                        drawable.setBounds(0, 0, bitmap.width, bitmap.height)
                        drawable.draw(canvas)
                    }
                    getRoundedDrawable(bitmap)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }

            override fun setImageDrawableInto(drawable: Drawable?, view: View) {
                if (progressId == id) {
                    updateImage(getRoundedDrawable(drawable), view)
                }
            }

            override fun setImageBitmapInto(bitmap: Bitmap?, view: View) {
                if (progressId == id) {
                    updateImage(getRoundedDrawable(bitmap), view)
                }
            }

            /**
             * A null result clears the image. The invalidate is posted so it runs after the image
             * set above is applied.
             */
            private fun updateImage(bitmap: Bitmap?, view: View) {
                if (bitmap != null) {
                    super.setImageBitmapInto(bitmap, view)
                } else {
                    super.setImageDrawableInto(null, view)
                }
                view.post {
                    view.invalidate()
                }
            }
        }
    }

    /**
     * Plain holder for loader rows; it has no bind or unbind.
     */
    inner class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Maps a normalized URL to the sids of rows waiting for its metadata; bind fills it and
     * onGotLink drains it.
     */
    private val linkRequests: MutableMap<String, MutableSet<Long>> = mutableMapOf()

    private val linkerListener = object : LinkInfo.Listener {
        /**
         * Removes the entry and marks each row whose sid was recorded as changed; the rebind then
         * asks linker.get again, whatever info was passed here.
         */
        override fun onGotLink(normalizedUrl: String, info: TextMessage.Link?) {
            linkRequests.get(normalizedUrl)?.also { messagesIds ->
                linkRequests.remove(normalizedUrl)
                items.forEachIndexed { i, m ->
                    if (m.sid in messagesIds) {
                        notifyItemChanged(i)
                    }
                }
            }
        }
    }
}
