/*
 * Shows a chat's link messages in a RecyclerView, newest first, grouped by month under date rows,
 * with spinner rows at either end while a page loads. A MediaScrollListener asks an
 * AttachmentHistoryStorage for pages, and the storage's listener callbacks merge, replace or
 * remove rows in items, the list every adapter method reads. Search mode resets the storage and
 * reloads through updateTask, 500 ms after the last keystroke for non-blank queries. Link rows
 * load preview images asynchronously, and a per-holder progressId drops results from superseded
 * loads. onAttachedToRecyclerView registers all listeners and requests the first page, and
 * onDetachedFromRecyclerView removes them.
 */
package com.pelmebex.talker.main.details.chat

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelmebex.talker.R
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener

import ellevio.classes.LinkInfoImpl
import ellevio.db.AttachmentHistoryStorageImpl
import ellevio.db.MsgKindFilterImpl
import ellevio.messenger.AttachmentHistoryStorage
import ellevio.messenger.ConnectivityMonitor
import ellevio.messenger.HistoryStore
import ellevio.messenger.LinkInfo
import ellevio.messenger.LocalHistoryStorage
import ellevio.messenger.Message
import ellevio.messenger.MessageSearch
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
import ellevio.utils.dpToPx
import ellevio.utils.openUrlWithBrowser
import ellevio.utils.scrollToPosition
import ellevio.utils.setOnClickOnceListener
import ellevio.utils.uiHandler

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * noItemsStub and notFoundStub are optional views switched by updateEmptyStub. savedScrollPosition
 * is applied once, when the first non-empty data arrives while a list is attached. A non-null
 * initialSearchQuery starts the adapter in search mode.
 */
class ChatLinksAdapter(private val activity: Activity, private val chatId: String,
                       store: HistoryStore, serverHistory: ServerHistory,
                       localHistory: LocalHistoryStorage,
                       connectivityMonitor: ConnectivityMonitor,
                       private val noItemsStub: View?, private val notFoundStub: View?,
                       private var savedScrollPosition: RecyclerViewScrollPosition?,
                       initialSearchQuery: String? = null)
    : BaseTabbedFragment.TabAdapter() {

    companion object {
        private const val TAG = "ChatLinksAdapter"

        /**
         * Page size passed to every storage fetch.
         */
        private const val LIMIT = 20

        /**
         * Row type codes returned by getItemViewType and switched on in onCreateViewHolder.
         */
        private const val TYPE_LINK = 0
        private const val TYPE_DATE = 1
        private const val TYPE_LOAD = 2

        /**
         * Shared by all instances and limited to MsgKind.LINK. It filters what the storage returns
         * and what filterSort keeps. It lets the paging delegates skip separator rows when
         * choosing an anchor sid, and it decides which bulk removals apply.
         */
        private val kindFilter: MsgKindFilter = MsgKindFilterImpl(listOf(MsgKind.LINK))
    }

    private val linker = Injekt.get<LinkInfo>()

    private var recyclerView: RecyclerView? = null
    /**
     * Link messages mixed with synthetic DateSeparatorMessage and LoaderSeparatorMessage rows,
     * kept in descending stime order. A message's index here is its adapter position.
     */
    private val items = mutableListOf<Message>()

    /**
     * Passed to every fetch, so changing it needs storage.resetAndClear first.
     */
    private var searchQuery = initialSearchQuery ?: ""
    private var inSearch = false

    // Fragment callbacks

    override fun onSearchOpen() {
        // The empty query only takes effect if a different query was stored before, such as an
        // initial one. Then the list resets and reloads without a filter; otherwise nothing
        // changes.
        inSearch = true
        onSearchQueryChange("")
    }

    override fun onSearchClose() {
        inSearch = false
        // Cancels a pending debounced reload, so it cannot run after the list is reset here.
        uiHandler.removeCallbacks(updateTask)
        // A reload is needed only if results were filtered. Otherwise the unfiltered list is
        // already shown and only the stubs swap from notFound to noItems.
        if (searchQuery.isNotEmpty()) {
            storage.resetAndClear()
            searchQuery = ""
            updateTask.run()
        } else {
            updateEmptyStub()
        }
    }

    override fun onSearchQueryChange(query: String) {
        // Changes outside search mode and repeats of the current query are ignored, so no reset
        // happens for them.
        if (!inSearch) return
        if (searchQuery == query) return
        uiHandler.removeCallbacks(updateTask)
        storage.resetAndClear()
        searchQuery = query
        // Debounce example: typing "a" then "ab" within 500 ms cancels the first post, so only one
        // reload runs, with "ab". Clearing the field reloads at once.
        if (query.isNotBlank()) {
            uiHandler.postDelayed(updateTask, 500L)
        } else {
            updateTask.run()
        }
    }

    // RecyclerView.Adapter

    override fun getItemViewType(position: Int): Int {
        // Rows whose kind is neither separator kind are shown as links.
        return when (items[position].kind) {
            MsgKind.DATE_SEPARATOR -> TYPE_DATE
            MsgKind.LOADING_INDICATOR -> TYPE_LOAD
            else -> TYPE_LINK
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_LINK -> {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.view_chat_media_link, parent, false)
                LinkViewHolder(view)
            }
            TYPE_DATE -> {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.view_chat_media_date, parent, false)
                DateViewHolder(view)
            }
            TYPE_LOAD -> {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.view_chat_list_progress, parent, false)
                LoadingViewHolder(view)
            }
            else -> {
                throw IllegalStateException("Invalid view type: $viewType")
            }
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * LoadingViewHolder is not a BaseViewHolder, so spinner rows bind nothing.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? BaseViewHolder)?.bind(items[position])
    }

    /**
     * Lets a link row drop its bitmap and previewUrl, so the next item bound to this holder loads
     * its own preview.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        (holder as? BaseViewHolder)?.unbind(true)
        super.onViewRecycled(holder)
    }

    //VH

    inner class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    abstract inner class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        abstract fun bind(item: Message)

        abstract fun unbind(recycle: Boolean)

    }

    inner class DateViewHolder(view: View) : BaseViewHolder(view) {

        private val content = itemView.findViewById<TextView>(R.id.date_text)

        override fun bind(item: Message) {
            // For separators built by prepareMessageList, stime is the end of the month.
            content.text = Clock.formatDateMonth(item.stime)
        }

        override fun unbind(recycle: Boolean) {
        }

    }

    inner class LinkViewHolder(view: View) : BaseViewHolder(view) {

        private val preview = itemView.findViewById<ImageView>(R.id.preview)
        private val previewText = itemView.findViewById<TextView>(R.id.preview_text)
        private val title = itemView.findViewById<TextView>(R.id.title)
        private val description = itemView.findViewById<TextView>(R.id.description)
        private val url = itemView.findViewById<TextView>(R.id.url)

        /**
         * The message currently bound, or null when the row's item is not a TextMessage. The click
         * handler reads it at click time.
         */
        private var message: TextMessage? = null

        /**
         * Last preview URL handed to the loader. Rebinding with the same URL keeps the current
         * image instead of reloading it.
         */
        private var previewUrl: String? = null
        /**
         * Bumped for each new load. LoaderListener and ViewAware capture the value and act only
         * while it is still current, so a late image for an earlier item cannot overwrite this
         * row.
         */
        private var progressId: Long = 0
        /**
         * 40 dp in pixels, passed to PreviewBuilder as the preview width.
         */
        private val maxWidth = dpToPx(view.context, 40f)

        init {
            // A null or empty uri does nothing.
            view.setOnClickOnceListener {
                message?.link?.uri?.let { uri ->
                    if (!uri.isEmpty()) {
                        openUrlWithBrowser(activity, uri)
                    }
                }
            }
        }

        private fun getToDomain(uri: String): String {
            val protoSeparator = uri.substringAfter(":")
            val protocol = if (protoSeparator.startsWith("//")) {
                protoSeparator.substringAfter("//")
            } else {
                protoSeparator
            }
            val host = protocol.substringBefore("/")
            return host
        }

        override fun bind(item: Message) {
            message = item as? TextMessage
            // Declared var so cached link info from linker can replace it below.
            var link = message?.link ?: return
            if (link.preview_url == null && link.title == null && link.description == null) {
                // пока не придёт LinkInfo, будем пытаться отображать то, что хоть как-то работает
                if (UriUtils.isHttpUrl(link.uri)) {
                    linker[link.uri]?.let {
                        link = it
                    }
                }
            }
            // An empty or missing title falls back to the host. The same text is copied into
            // previewText, which shows only while there is no preview URL.
            title.text = link.title?.ifEmpty { null } ?: getToDomain(link.uri)
            description.text = link.description
            description.visibility = if (link.description.isNullOrEmpty()) View.GONE else View.VISIBLE
            previewText.text = title.text
            previewText.visibility = if (link.preview_url.isNullOrEmpty()) View.VISIBLE else View.INVISIBLE
            url.text = link.uri
            // Runs only when the preview URL differs from the last one requested. loadPreview then
            // returns false only for an empty URL, so a row without a preview URL gets the default
            // icon. Rebinding with the same URL leaves the image as it is.
            if ((link.preview_url ?: "") != previewUrl && !loadPreview(link.preview_url ?: "")) {
                setDefaultPreview()
                val uri = UriUtils.normalizeScheme(link.uri)
                // If no info is known yet, the sid is recorded under the normalized uri so
                // linkerListener can refresh this row when info arrives.
                if (link.preview_url == null && link.title == null && link.description == null) {
                    if (UriUtils.isHttpUrl(uri)) {
                        linkRequests.getOrPut(uri) { mutableSetOf() }.also { messages ->
                            item.sid?.let { sid ->
                                messages += sid
                            }
                        }
                        linker[link.uri]
                    }
                }
            }
        }

        /**
         * Also used after a failed or cancelled load, so the placeholder text reappears over the
         * icon.
         */
        private fun setDefaultPreview() {
            preview.setImageResource(R.drawable.file_manager_no_preview_icon)
            previewText.visibility = View.VISIBLE
        }

        /**
         * Returns true only when a new, non-empty URL starts loading. progressId is bumped first,
         * so callbacks from any earlier load on this holder see a mismatched id.
         */
        private fun loadPreview(preview_url: String): Boolean {
            val url = preview_url
            val isLoaded = url.isNotEmpty() && url != previewUrl
            if (isLoaded) {
                previewUrl = url
                progressId++

                val aware = ViewAware(progressId, preview)
                val listener = LoaderListener(progressId)
                LinkInfoImpl.linkPreviewLoader
                        .displayImage(url, aware, listener)
            }
            return isLoaded
        }

        override fun unbind(recycle: Boolean) {
            // Only recycling clears state. With previewUrl null, the next bind treats any preview
            // URL as new.
            if (recycle) {
                preview.setImageBitmap(null)
                previewUrl = null
            }
        }

        /**
         * Only failure and cancellation matter here; a successful image reaches the view through
         * ViewAware.
         */
        inner class LoaderListener(val id: Long) : ImageLoadingListener {

            override fun onLoadingCancelled(imageUri: String?, view: View?) {
                onLoadingFailed(imageUri, view, null)
            }

            override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {

            }

            override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {
                // A failure from a superseded load must not reset the current row's image.
                if (progressId == id) {
                    setDefaultPreview()
                }
            }

            override fun onLoadingStarted(imageUri: String?, view: View?) {

            }

        }

        /**
         * Sits between the image loader and the view. It turns each image into a rounded preview
         * bitmap through PreviewBuilder, and it ignores images whose id is no longer current.
         */
        inner class ViewAware(val id: Long, view: ImageView) : ImageViewAware(view, true) {

            private fun getRoundedDrawable(bitmap: Bitmap?): Bitmap? {
                return PreviewBuilder.buildPreviewFromBitmap(preview.context, bitmap, true, maxWidth, true)
            }

            private fun getRoundedDrawable(drawable: Drawable?): Bitmap? {

                try {

                    // A ColorDrawable has no intrinsic size, so the view's minimum size is used
                    // instead. Bitmap.createBitmap throws for a zero or negative size; the catch
                    // then returns null, and updateImage clears the image.
                    val bitmap = when (drawable) {
                        null -> null
                        is ColorDrawable -> Bitmap.createBitmap(
                                preview.minimumWidth, preview.minimumHeight,
                                Bitmap.Config.ARGB_8888)
                        else -> Bitmap.createBitmap(
                                drawable.intrinsicWidth, drawable.intrinsicHeight,
                                Bitmap.Config.ARGB_8888)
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
             * Calls the superclass setters so the image is set without going back through the
             * id-checking overrides. A null bitmap clears the drawable.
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

            /**
             * Both entry points check that the load is still current before converting.
             */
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

        }
    }

    //UI helpers

    private val updateTask = Runnable {
        // Full reload: items are cleared and every row's removal is reported, then downward paging
        // is enabled and the first page is requested with the current searchQuery.
        items.clear()
        notifyDataSetChanged(0)
        endlessScroll.enableDown = MediaScrollListener.LoaderState.ENABLED
        endlessScroll.onNeedMoreDown()
    }

    /**
     * Notifications are derived from counts alone, and every shared position is treated as
     * changed. Example: 5 to 8 items gives changed 0..4 and inserted 5..7. 8 to 3 gives changed
     * 0..2 and removed 3..7. Equal counts give a zero-length removal. An empty result also sends a
     * full refresh.
     */
    private fun notifyDataSetChanged(oldItemsCount: Int) {
        updateEmptyStub()
        val itemsCount = itemCount
        val delta = itemsCount - oldItemsCount
        if (oldItemsCount > 0 && itemsCount > 0) {
            notifyItemRangeChanged(0, minOf(oldItemsCount, itemsCount))
        }
        if (delta > 0) {
            notifyItemRangeInserted(oldItemsCount, delta)
        } else {
            notifyItemRangeRemoved(itemsCount, -delta)
        }
        if (itemsCount == 0) {
            notifyDataSetChanged()
        }
        restoreScrollPosition()
    }

    /**
     * The not-found stub shows only in search mode and the no-items stub only outside it; neither
     * shows while there are rows.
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

    /**
     * The saved position is applied once, after data arrives, and then cleared, so later updates
     * do not jump back to it.
     */
    private fun restoreScrollPosition() {
        val list = recyclerView ?: return
        val position = savedScrollPosition ?: return
        if (items.isNotEmpty()) {
            list.scrollToPosition(position)
            savedScrollPosition = null
        }
    }

    // Хелперы для работы со списком

    private fun List<Message>.filterSort(): MutableList<Message> {
        // Keeps only link messages that have a sid, newest first.
        return filter { it.sid != null && kindFilter.contains(it) }.toMutableList().also {
            it.sortWith(sortMessagesByTimeReversed)
        }
    }

    /**
     * Example: messages from March, March and February become [sep(end of March), m1, m2, sep(end
     * of February), m3]. After an insert, index is advanced twice to step past both the separator
     * and the message.
     */
    private fun prepareMessageList(list: List<Message>): MutableList<Message> {
        return list.filterSort().also {
            // insert a date separator before each new month
            var lastTime = Long.MAX_VALUE
            var index = 0
            while (index < it.size) {
                val message = it[index]
                val time = Clock.endOfTheMonth(message.stime)
                if (index == 0 || lastTime != time) {
                    it.add(index, DateSeparatorMessage(time))
                    ++index
                    lastTime = time
                }
                ++index
            }
        }
    }

    /**
     * Scans from the end. A trailing separator is removed. When two separators are adjacent, the
     * earlier one is removed, because its month has no messages left, as in [sepMar, sepFeb, m]
     * becoming [sepFeb, m].
     */
    private fun fixDates() {
        // remove extra dates
        for (index in items.size - 1 downTo 0) {
            if (items[index] is DateSeparatorMessage) {
                if (index == items.size - 1) {
                    items.removeAt(index)
                } else if (index > 0 && items[index - 1] is DateSeparatorMessage) {
                    items.removeAt(index - 1)
                }
            }
        }
    }

    /**
     * Merges a batch into items by walking both lists forward in descending stime, so index never
     * moves back. A separator for a month already present is skipped. A row with the same sid or
     * localId is replaced in place; anything else is inserted before the first row that is not
     * newer. The top spinner (stime Long.MAX_VALUE) stays first and the bottom one (stime 0) stays
     * last.
     */
    private fun insertOrUpdate(list: List<Message>) {

        val oldItemsCount = itemCount

        try {

            val messages = prepareMessageList(list)

            var index = 0

            for (message in messages) {
                // Example: stimes [100, 80, 50] and a message at 70 stop index at 2, so the
                // message goes in before 50.
                while (index < items.size && items[index].stime > message.stime) {
                    ++index
                }
                if (index < items.size) {
                    val old = items[index]
                    if (old.stime == message.stime && old is DateSeparatorMessage && message is DateSeparatorMessage) {
                        // we need only one single DateSeparatorMessage (per month)
                        continue
                    }
                    if ((message.sid != null && old.sid == message.sid)
                            || (old.localId != null && old.localId == message.localId)) {
                        items[index] = message
                    } else {
                        items.add(index, message)
                    }
                } else {
                    items.add(message)
                }
            }

            fixDates()

        } catch (e: Throwable) {
            // A failure is logged and notification still runs, using whatever rows were merged so
            // far.
            Log.e(TAG, e.message)
        }

        notifyDataSetChanged(oldItemsCount)
    }

    /**
     * Deletes each contiguous run of rows whose sid, with null counted as 0, lies in
     * fromSid..toSid. Afterwards it fixes the separators and notifies from the old count.
     */
    private fun removeItems(fromSid: Long, toSid: Long) {
        val itemsCount = items.size
        var size = items.size
        var rem = false
        var firstIndex = 0

        while (firstIndex < size) {

            // next item in the range, searching from the current position
            firstIndex = (firstIndex until items.size)
                    .firstOrNull { (items[it].sid ?: 0L) in fromSid..toSid } ?: -1
            if (firstIndex == -1) break

            // end of the continuous block of items in the range
            val lastIndex = (firstIndex + 1 until items.size)
                    .firstOrNull { (items[it].sid ?: 0L) !in fromSid..toSid } ?: size

            items.subList(firstIndex, lastIndex).clear()
            size -= lastIndex - firstIndex

            Log.d(TAG, "#removeItems $fromSid..$toSid - $firstIndex..$lastIndex #attaches")

            rem = true
        }

        if (rem) {
            fixDates()
            notifyDataSetChanged(itemsCount)
        }
    }

    /**
     * Removes every row with this sid. Notification happens only if the count changed.
     */
    private fun removeItem(sid: Long) {
        val itemsCount = items.size
        val iter = items.listIterator()
        while (iter.hasNext()) {
            val item = iter.next()
            if (item.sid == sid) {
                iter.remove()
            }
        }

        if (itemsCount != itemCount) {
            fixDates()
            notifyDataSetChanged(itemsCount)
        }
    }

    private val attachmentsListener = object : AttachmentHistoryStorage.Listener {

        override fun onAttachmentsLoadedCompletely(chatId: String) {
        }

        override fun onAttachmentsLoaded(chatId: String, added: List<Message>) {
            if (added?.isNotEmpty() == true) {
                insertOrUpdate(added)
            }
        }

        override fun onAttachmentAdded(message: Message) {
            insertOrUpdate(listOf(message))
        }

        override fun onAttachmentUpdated(message: Message) {
            insertOrUpdate(listOf(message))
        }

        override fun onAttachmentRemoved(chatId: String, sid: Long?, localId: String?) {
            // Removal goes by sid only; a null sid leaves the list unchanged.
            sid?.run {
                removeItem(sid)
            }
        }

        override fun onAttachmentsRemoved(chatId: String?, kindFilter: MsgKind?, fromSid: Long, toSid: Long) {
            // A null kind means every kind in the range, so link rows are removed too.
            if (kindFilter == null || Companion.kindFilter.containsKind(kindFilter)) {
                removeItems(fromSid, toSid)
            }
        }

    }

    /**
     * Normalized URL mapped to the sids of rows still waiting for link info. bind fills it and
     * onGotLink drains it.
     */
    private val linkRequests = mutableMapOf<String, MutableSet<Long>>()

    private val linkerListener = object : LinkInfo.Listener {
        override fun onGotLink(normalizedUrl: String, info: TextMessage.Link?) {
            // The entry is removed even when info is null. Matching rows are rebound, and bind
            // then reads the info through linker.
            linkRequests[normalizedUrl]?.let { sids ->
                linkRequests.remove(normalizedUrl)
                items.forEachIndexed { index, message ->
                    if (message.sid in sids) {
                        notifyItemChanged(index)
                    }
                }
            }
        }
    }

    private val endlessScroll = MediaScrollListener(object : MediaScrollListener.Delegate {

        override fun loadingUp() {
            // The anchor is the newest link row; separators and spinners are skipped by
            // kindFilter. With no link rows, the latest page is requested.
            val sid = items.firstOrNull { kindFilter.contains(it) }?.sid
            if (sid == null) {
                storage.fetchLatest(LIMIT, searchQuery)
            } else {
                Log.d(TAG, "#loadingUp $sid in $chatId")
                storage.fetch(sid, 0, LIMIT, searchQuery)
            }
        }

        override fun loadingDown() {
            // The oldest link row anchors the next page of older links, with LIMIT in the count
            // slot opposite to the one loadingUp uses.
            val sid = items.lastOrNull { kindFilter.contains(it) }?.sid
            if (sid == null) {
                storage.fetchLatest(LIMIT, searchQuery)
            } else {
                Log.d(TAG, "#loadingDown $sid in $chatId")
                storage.fetch(sid, LIMIT, 0, searchQuery)
            }
        }

        override fun onShowLoaderUp(show: Boolean) {
            when {
                // The guard keeps a second spinner from being added. Its stime of Long.MAX_VALUE
                // keeps it first during merges.
                show && items.firstOrNull()?.kind != MsgKind.LOADING_INDICATOR -> {
                    items.add(0, LoaderSeparatorMessage(Long.MAX_VALUE))
                    notifyItemInserted(0)
                    updateEmptyStub()
                }
                !show && items.firstOrNull()?.kind == MsgKind.LOADING_INDICATOR -> {
                    items.removeAt(0)
                    notifyItemRemoved(0)
                    updateEmptyStub()
                }
            }
        }

        override fun onShowLoaderDown(show: Boolean) {
            when {
                show && items.lastOrNull()?.kind != MsgKind.LOADING_INDICATOR -> {
                    // Its stime of 0 keeps it last, since insertOrUpdate puts every newer message
                    // before it.
                    items.add(LoaderSeparatorMessage(0))
                    notifyItemInserted(items.size - 1)
                    updateEmptyStub()
                }
                !show && items.lastOrNull()?.kind == MsgKind.LOADING_INDICATOR -> {
                    items.removeAt(items.size - 1)
                    // After removeAt, items.size equals the removed row's old index.
                    notifyItemRemoved(items.size)
                    updateEmptyStub()
                }
            }
        }

    })

    /**
     * Kotlin runs property initializers in declaration order, so endlessScroll must be declared
     * above this line to be non-null when it is passed in.
     */
    private val storage: AttachmentHistoryStorage = AttachmentHistoryStorageImpl(chatId, kindFilter,
                    store, endlessScroll, Injekt.get<MessageSearch>(),
                    serverHistory, localHistory, connectivityMonitor)

    /**
     * A given initial query is kept: search mode is switched on and the first load at attach uses
     * searchQuery.
     */
    init {
        if (initialSearchQuery != null) {
            inSearch = true
        }
    }

    /**
     * Upward paging is disabled because the list starts at the newest link. The list is cleared,
     * then the first page is requested with searchQuery, and the saved scroll position is applied
     * once rows arrive.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView

        linker.addListener(linkerListener)
        storage.setListener(attachmentsListener)
        endlessScroll.enableUp = MediaScrollListener.LoaderState.DISABLED
        recyclerView.addOnScrollListener(endlessScroll)

        items.clear()
        notifyDataSetChanged(0)
        endlessScroll.onNeedMoreDown()
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)

        recyclerView.removeOnScrollListener(endlessScroll)

        // Keeps the reference if the adapter was meanwhile attached to another list.
        if (this.recyclerView == recyclerView) {
            this.recyclerView = null
        }

        // After detach, storage and link callbacks no longer reach this adapter.
        storage.setListener(null)
        linker.removeListener(linkerListener)
    }

}
