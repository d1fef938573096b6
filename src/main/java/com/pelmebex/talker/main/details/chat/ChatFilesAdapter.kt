/*
 * Shows a chat's image, video and file attachments in a RecyclerView, newest first, with a month
 * header above each group and loader rows at the ends while pages load. Pages come from an
 * attachment history storage that the scroll listener asks for more, and the storage reports back
 * through attachmentsListener. Every change is merged into the one items list and announced
 * through the private notifyDataSetChanged(oldCount), which also switches the empty stubs and
 * restores a saved scroll position once. Search text resets the storage and reloads after a 500 ms
 * pause. File transfer events redraw the affected rows, whose clicks open, download or resume the
 * attachment.
 */
package com.pelmebex.talker.main.details.chat

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.chat.media.PhotoAttachmentDataSource
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware

import java.io.File
import java.util.Locale

import kotlin.math.min

import ellevio.settings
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
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.singletons.PreviewBuilder
import ellevio.ui.elements.BaseTabbedFragment
import ellevio.ui.elements.MediaScrollListener
import ellevio.utils.RecyclerViewScrollPosition
import ellevio.utils.dpToPx
import ellevio.utils.formatFileSizeFloat
import ellevio.utils.formatFileSizeOf
import ellevio.utils.isInternetAvailable
import ellevio.utils.openFile
import ellevio.utils.scrollToPosition
import ellevio.utils.setOnClickOnceListener
import ellevio.utils.showToast
import ellevio.utils.uiHandler

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Items are ordered by descending stime, and each run of messages from one month follows a
 * DateSeparatorMessage. Nothing loads until the adapter is attached to a RecyclerView.
 */
class ChatFilesAdapter(
	val activity: Activity,
	private val chatId: String,
	private val store: HistoryStore,
	serverHistory: ServerHistory,
	localHistory: LocalHistoryStorage,
	private val connectivityMonitor: ConnectivityMonitor,
	private val noItemsStub: View?,
	private val notFoundStub: View?,
	private var savedScrollPosition: RecyclerViewScrollPosition?,
	initialSearchQuery: String? = null
) : BaseTabbedFragment.TabAdapter() {
	/**
	 * Set only while attached; restoreScrollPosition does nothing while this is null.
	 */
	private var recyclerView: RecyclerView? = null

	private var inSearch = false
	private var searchQuery: String = initialSearchQuery ?: ""
	/**
	 * Reload from scratch: empty the list, re-enable downward paging and ask for the first page,
	 * which the storage fetches with the current searchQuery.
	 */
	private val updateTask = Runnable {
		items.clear()
		notifyDataSetChanged(0)
		endlessScroll.enableDown = MediaScrollListener.LoaderState.ENABLED
		endlessScroll.onNeedMoreDown()
	}

	/**
	 * Routing through onSearchQueryChange("") reloads only if a query was still set; if
	 * searchQuery is already empty it returns early and the list stays as it is.
	 */
	override fun onSearchOpen() {
		inSearch = true
		onSearchQueryChange("")
	}

	/**
	 * A pending debounced reload is cancelled first, so it cannot run against the cleared query.
	 * With no query set the data is still unfiltered and only the stub needs switching from "not
	 * found" to "no items".
	 */
	override fun onSearchClose() {
		inSearch = false
		uiHandler.removeCallbacks(updateTask)
		if (searchQuery.isNotEmpty()) {
			storage.resetAndClear()
			searchQuery = ""
			updateTask.run()
		} else
			updateEmptyStub()
	}

	/**
	 * Each new query drops loaded pages in the storage. Non-blank text is debounced: typing "a",
	 * "ab", "abc" within 500 ms each leaves one reload, for "abc". Blank text reloads at once.
	 */
	override fun onSearchQueryChange(query: String) {
		if (!inSearch)
			return

		if (searchQuery == query)
			return

		uiHandler.removeCallbacks(updateTask)
		storage.resetAndClear()
		searchQuery = query
		if (query.isNotBlank())
			uiHandler.postDelayed(updateTask, 500)
		else
			updateTask.run()
	}

	companion object {
		private const val TAG = "ChatFilesAdapter"
		/**
		 * View type codes returned by getItemViewType and switched on in onCreateViewHolder.
		 */
		private const val TYPE_LOAD = 2
		private const val TYPE_DATE = 1
		private const val TYPE_FILE = 0

		/**
		 * Attachment kinds kept by this list; it is used for fetching, for filtering incoming
		 * messages and for deciding which bulk removals apply.
		 */
		private val kindFilter: MsgKindFilter = MsgKindFilterImpl(listOf(MsgKind.IMAGE, MsgKind.VIDEO, MsgKind.FILE))

		/**
		 * Page size passed with every fetch request.
		 */
		private const val LIMIT = 20

		/**
		 * Lower-case extensions that get the office icon instead of the generic file icon.
		 */
		private val OFFICE_FILES = setOf(
			"doc",
			"docx",
			"xls",
			"xlsx",
			"pdf",
			"ppt",
			"pptx"
		)
	}

	private val fileService: FileTransferService = Injekt.get()

	/**
	 * Mixed list of attachments, month separators and at most one loader row at each end.
	 */
	private val items = mutableListOf<Message>()

	/**
	 * Receives storage results and live changes. Every add, update or load goes through
	 * insertOrUpdate, so order and separators are kept in one place.
	 */
	private val attachmentsListener = object : AttachmentHistoryStorage.Listener {
		override fun onAttachmentsLoaded(chatId: String, added: List<Message>) {
			if (added != null && added.isNotEmpty())
				insertOrUpdate(added)
		}

		override fun onAttachmentsLoadedCompletely(chatId: String) {
		}

		override fun onAttachmentAdded(message: Message) {
			insertOrUpdate(listOf(message))
		}

		override fun onAttachmentUpdated(message: Message) {
			insertOrUpdate(listOf(message))
		}

		// Removal is keyed by sid only; a call with just a localId changes nothing.
		override fun onAttachmentRemoved(chatId: String, sid: Long?, localId: String?) {
			sid?.let { removeItem(it) }
		}

		override fun onAttachmentsRemoved(
			chatId: String?,
			kindFilter: MsgKind?,
			fromSid: Long,
			toSid: Long
		) {
			// A null kind means every kind, so the range is removed; a kind outside the filter
			// cannot be in this list and is ignored.
			if (kindFilter == null || ChatFilesAdapter.kindFilter.containsKind(kindFilter))
				removeItems(fromSid, toSid)
		}
	}

	private val fileTransferListener = object : FileTransferService.Listener {

		override fun onFileTransferUpdate(
			chatId: String,
			msgId: Long?,
			localId: String?,
			info: FileTransferInfo
		) {
			// Only server-numbered messages of this chat can match a row, since rows are found by
			// sid.
			if (chatId == this@ChatFilesAdapter.chatId
				&& msgId != null
			) {
				// Each row with that sid is rebound so its progress, size and icon reflect the new
				// transfer state; a failure also shows a toast naming the file.
				items.forEachIndexed { index, item ->
					if (item.sid == msgId) {
						notifyItemChanged(index)

						if (info.state == FileTransferState.FAILED && item is FileBasedMessage) {
							activity.showToast(activity.getString(R.string.chat_media_transfer_error, item.data.name))
						}
					}
				}
			}
		}

		override fun onMakePublicLinkCompleted(
			publicUri: String?,
			error: Throwable?
		) {
		}
	}

	/**
	 * Paging callbacks. The storage is built with this listener, so it is declared before storage
	 * for it to be initialised when passed.
	 */
	private val endlessScroll: MediaScrollListener =
		MediaScrollListener(
			object : MediaScrollListener.Delegate {
				override fun loadingUp() {
					// Separators and loader rows are skipped so the anchor is a real attachment;
					// with no anchor the newest page is requested.
					val last = items.firstOrNull { kindFilter.contains(it) }
					if (last?.sid == null)
						storage.fetchLatest(LIMIT, searchText = searchQuery)
					else {
						Log.d(TAG, "#loadingUp ${last.sid} in $chatId")
						storage.fetch(last.sid, 0, LIMIT, searchText = searchQuery)
					}
				}

				override fun loadingDown() {
					val last = items.lastOrNull { kindFilter.contains(it) }
					if (last?.sid == null)
						storage.fetchLatest(LIMIT, searchText = searchQuery)
					else {
						Log.d(TAG, "#loadingDown ${last.sid} in $chatId")
						storage.fetch(last.sid, LIMIT, 0, searchText = searchQuery)
					}
				}

				// The loader row is inserted or removed only when the first item is not, or is,
				// already a loader, so repeated calls never stack two.
				override fun onShowLoaderUp(show: Boolean) {
					val last = items.firstOrNull()
					if (show && last?.kind != MsgKind.LOADING_INDICATOR) {
						items.add(0, LoaderSeparatorMessage(Long.MAX_VALUE))
						notifyItemInserted(0)
						updateEmptyStub()
					} else if (!show && last?.kind == MsgKind.LOADING_INDICATOR) {
						items.removeAt(0)
						notifyItemRemoved(0)
						updateEmptyStub()
					}
				}

				override fun onShowLoaderDown(show: Boolean) {
					val last = items.lastOrNull()
					if (show && last?.kind != MsgKind.LOADING_INDICATOR) {
						items.add(LoaderSeparatorMessage(0))
						notifyItemInserted(items.size - 1)
						updateEmptyStub()
					} else if (!show && last?.kind == MsgKind.LOADING_INDICATOR) {
						items.removeAt(items.size - 1)
						// After removeAt, the removed row's old index equals the new size.
						notifyItemRemoved(items.size)
						updateEmptyStub()
					}
				}
			}
		)

	/**
	 * Paged attachment source filtered to kindFilter. It calls endlessScroll to show or hide
	 * loaders and attachmentsListener with results.
	 */
	private val storage = AttachmentHistoryStorageImpl(
		chatId,
		kindFilter,
		store,
		endlessScroll,
		Injekt.get<MessageSearch>(),
		serverHistory,
		localHistory,
		connectivityMonitor
	)

	/**
	 * Any initial query, even an empty one, starts the adapter in search mode, so empty results
	 * show notFoundStub.
	 */
	init {
		if (initialSearchQuery != null) {
			inSearch = true
		}
	}

	override fun getItemViewType(position: Int): Int {
		return when (items[position].kind) {
			MsgKind.LOADING_INDICATOR -> TYPE_LOAD
			MsgKind.DATE_SEPARATOR -> TYPE_DATE
			else -> TYPE_FILE
		}
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		return when (viewType) {
			TYPE_FILE -> FileViewHolder(
				LayoutInflater.from(parent.context)
					.inflate(R.layout.view_chat_media_file, parent, false)
			)
			TYPE_DATE -> DateViewHolder(
				LayoutInflater.from(parent.context)
					.inflate(R.layout.view_chat_media_date, parent, false)
			)
			TYPE_LOAD -> LoadingViewHolder(
				LayoutInflater.from(parent.context)
					.inflate(R.layout.view_chat_list_progress, parent, false)
			)
			else -> throw IllegalStateException("Invalid view type: $viewType")
		}
	}

	override fun getItemCount() = items.size

	/**
	 * Loader rows are not BaseViewHolder, so the safe cast leaves them unbound.
	 */
	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		(holder as? BaseViewHolder)?.bind(items[position])
	}

	override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
		(holder as? BaseViewHolder)?.unbind(true)
		super.onViewRecycled(holder)
	}

	/**
	 * Compares with the count before the change: old 5 and new 8 marks rows 0..4 changed and 3
	 * inserted at 5; old 8 and new 5 marks 5 changed and 3 removed at 5. An empty list always gets
	 * a full refresh.
	 */
	private fun notifyDataSetChanged(oldItemsCount: Int) {
		updateEmptyStub()

		val newItemsCount = itemCount
		val delta = newItemsCount - oldItemsCount
		if (oldItemsCount > 0 && newItemsCount > 0)
			notifyItemRangeChanged(0, min(oldItemsCount, newItemsCount))
		if (delta > 0)
			notifyItemRangeInserted(oldItemsCount, delta)
		else
			notifyItemRangeRemoved(newItemsCount, -delta)

		if (newItemsCount == 0)
			notifyDataSetChanged()

		restoreScrollPosition()
	}

	/**
	 * In search mode an empty list means "not found"; otherwise it means the chat has no
	 * attachments. Loader rows count as items here.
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
	 * The saved position is applied once, on the first update that has items while attached, then
	 * dropped.
	 */
	private fun restoreScrollPosition() {
		val r = recyclerView ?: return
		val p = savedScrollPosition ?: return
		if (items.isNotEmpty()) {
			r.scrollToPosition(p)
			savedScrollPosition = null
		}
	}

	/**
	 * Filters and sorts, then inserts a DateSeparatorMessage built from Clock.endOfTheMonth before
	 * the first message and at each month change. For example, stimes in March, March, February
	 * become Sep(March), m1, m2, Sep(February), m3.
	 */
	private fun prepareMessageList(list: List<Message>): List<Message> {
		val res = filterSort(list)

		// add date separators
		var date = Long.MAX_VALUE
		var i = 0
		while (i < res.size) {
			val item = res[i]
			val d = Clock.endOfTheMonth(item.stime)
			if (i == 0 || date != d) {
				date = d
				res.add(i, DateSeparatorMessage(d))
				// Steps past the separator just inserted, so the next step reaches the message
				// after it.
				i += 1
			}
			i += 1
		}

		return res
	}

	/**
	 * Walking backwards, this removes a separator in the last position and, of two adjacent
	 * separators, the earlier one, which has no messages of its own. Several trailing separators
	 * are removed one per step.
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
	 * Merges a prepared, newest-first batch into items, which is in the same order, so the cursor
	 * i only moves forward. Errors are logged and the adapter is still notified of any changes
	 * made before them.
	 */
	private fun insertOrUpdate(list: List<Message>) {
		val oldItemsCount = itemCount
		try {
			val res = prepareMessageList(list)

			// insert or update messages into the list
			var i = 0
			// Example: items [Sep(March), a(March 10)] and new b(March 20) give the batch
			// [Sep(March), b]. Sep matches the existing separator and is skipped; b stops before
			// a, since a's stime is not greater, and is inserted at 1.
			for (m in res) {
				// find place for new message
				while (i < items.size && items[i].stime > m.stime) {
					i += 1
				}
				// Past the end of the list, all remaining messages are older and are appended.
				if (i >= items.size) {
					items.add(m)
					continue
				}

				// replace the same message or insert the new one
				val item = items[i]
				// The batch's month header already exists here.
				if (item.stime == m.stime && item is DateSeparatorMessage && m is DateSeparatorMessage)
					continue
				// The same message, found by sid or localId, is replaced in place so updates do
				// not create duplicates.
				if (m.sid != null && item.sid == m.sid || item.localId != null && item.localId == m.localId)
					items[i] = m
				else
					items.add(i, m)
			}

			// Batch separators can land next to existing ones or at the end.
			fixDates()
		} catch (e: Throwable) {
			Log.e(TAG, e.message)
		}

		notifyDataSetChanged(oldItemsCount)
	}

	/**
	 * Deletes each run of consecutive items whose sid lies in fromSid..toSid; a null sid counts as
	 * 0, so separators and loaders match only when the range includes 0.
	 */
	private fun removeItems(fromSid: Long, toSid: Long) {
		var from = 0
		val oldItemsCount = itemCount
		var totalDeleted = false

		var totalItemsSize = items.size

		while (true) {
			// find range
			val startI = items.indices
				.drop(from)
				.firstOrNull { (items[it].sid ?: 0) in fromSid..toSid }
				?: -1
			// Example: sids [Sep, 10, 9, 8, Sep, 5] with range 8..9 find the run at 2..3, clear
			// it, then find nothing after index 2.
			if (startI == -1)
				break

			// The run ends at the first item outside the range or at the current list size.
			val to = items.indices
				.drop(startI + 1)
				.firstOrNull { items[it].sid.let { sid -> (sid ?: 0) !in fromSid..toSid } }
				?: totalItemsSize

			// delete it
			items.subList(startI, to).clear()
			val deleted = to - startI
			totalItemsSize -= deleted
			// After deletion the next search starts where the removed run began.
			from = to - deleted
			Log.d(
				TAG,
				"#removeItems $fromSid..$toSid - $startI..$to #attaches"
			)
			totalDeleted = true
		}

		if (totalDeleted) {
			fixDates()
			notifyDataSetChanged(oldItemsCount)
		}
	}

	/**
	 * Removes every item with this sid; separators and the adapter are touched only if something
	 * was removed.
	 */
	private fun removeItem(sid: Long) {
		val oldItemsCount = itemCount
		val it = items.listIterator()
		while (it.hasNext()) {
			val m = it.next()
			if (m.sid != null && m.sid == sid)
				it.remove()
		}

		if (oldItemsCount != itemCount) {
			fixDates()
			notifyDataSetChanged(oldItemsCount)
		}
	}

	/**
	 * Drops messages without a sid or of kinds outside kindFilter, then orders them with
	 * sortMessagesByTimeReversed into a new mutable list, which prepareMessageList extends.
	 */
	private fun filterSort(list: List<Message>): MutableList<Message> {
		return list
			.filter { it.sid != null && kindFilter.contains(it) }
			.toMutableList()
			.also {
				it.sortWith(sortMessagesByTimeReversed)
			}
	}

	/**
	 * Listeners are attached before the first load so no result is missed. Upward paging starts
	 * disabled because the first page is the newest.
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
	 * Listeners go first, so late results cannot change a list no longer on screen. The stored
	 * view is cleared only if it is the one detaching.
	 */
	override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
		storage.setListener(null)
		fileService.removeListener(fileTransferListener)

		super.onDetachedFromRecyclerView(recyclerView)

		recyclerView.removeOnScrollListener(endlessScroll)
		if (this.recyclerView == recyclerView)
			this.recyclerView = null
	}

	/**
	 * Month header row; the separator's stime is shown as a month.
	 */
	inner class DateViewHolder(
		view: View
	) : BaseViewHolder(view) {
		private val content = itemView.findViewById<TextView>(R.id.date_text)

		override fun bind(item: Message) {
			content.text = Clock.formatDateMonth(item.stime)
		}

		override fun attach() {
		}

		override fun detach() {
		}

		override fun unbind(recycle: Boolean) {
		}
	}

	/**
	 * Loader row, with no data to bind.
	 */
	inner class LoadingViewHolder(view: View) : RecyclerView.ViewHolder(view)

	/**
	 * Contract for bindable rows; unbind(true) is called when a row is recycled.
	 */
	abstract inner class BaseViewHolder(
		view: View
	) : RecyclerView.ViewHolder(view) {

		abstract fun bind(item: Message)
		abstract fun unbind(recycle: Boolean)
		abstract fun attach()
		abstract fun detach()
	}

	/**
	 * Row for one attachment: icon or preview, name, size or progress, time and a download mark.
	 * Clicking it opens, starts or resumes the file.
	 */
	inner class FileViewHolder(view: View) : BaseViewHolder(view) {

		private val extIcon = itemView.findViewById<ImageView>(R.id.extension_icon)
		private val downloadIcon: ImageView = itemView.findViewById<ImageView>(R.id.download_icon)
		private val extensionText = itemView.findViewById<TextView>(R.id.extension_text)
		private val name = itemView.findViewById<TextView>(R.id.name)
		private val size =
			itemView.findViewById<TextView>(R.id.size)
		private val timestamp =
			itemView.findViewById<TextView>(R.id.timestamp)
		private val progress =
			itemView.findViewById<ProgressBar>(R.id.progress)
		/**
		 * 40 dp in pixels, passed to PreviewBuilder as the preview size.
		 */
		private val maxWidth = dpToPx(view.context, 40f)
		/**
		 * Sid of an image or video whose download a click restarted; when that row is bound in
		 * DONE state the viewer opens once.
		 */
		var shouldOpenSid: Long? = null
		/**
		 * Key (URL plus transfer state) of the last preview request, so rebinding with the same
		 * key reloads nothing.
		 */
		private var previewUrl: String? = null
		/**
		 * Counter raised on each preview request; each ViewAware keeps its own value and drops
		 * images once a newer request exists.
		 */
		private var progressId = 0L

		var message: FileBasedMessage? = null

		/**
		 * Image target for Universal Image Loader that turns any loaded image into a rounded
		 * preview built by PreviewBuilder before showing it.
		 */
		inner class ViewAware(
			private val id: Long,
			imageView: ImageView
		) : ImageViewAware(imageView, true) {
			private fun getRoundedDrawable(bitmap: Bitmap?) =
				PreviewBuilder.buildPreviewFromBitmap(extIcon.context, bitmap, true, maxWidth, true)

			/**
			 * Draws the drawable into a new ARGB bitmap before building the preview. A
			 * ColorDrawable gets the icon's minimum size, others their intrinsic size. On any
			 * exception, such as a failed bitmap allocation, the result is null.
			 */
			private fun getRoundedDrawable(drawable: Drawable?): Bitmap? {
				try {
					val bitmap = when (drawable) {
						null -> null
						is ColorDrawable -> Bitmap.createBitmap(
							extIcon.minimumWidth,
							extIcon.minimumHeight,
							Bitmap.Config.ARGB_8888
						)
						else -> Bitmap.createBitmap(
							drawable.intrinsicWidth,
							drawable.intrinsicHeight,
							Bitmap.Config.ARGB_8888
						)
					}

					drawable?.let { d ->
						bitmap?.let {
							d.draw(Canvas(it))
						}
					}
					return getRoundedDrawable(bitmap)
				} catch (e: Exception) {
					e.printStackTrace()
					return null
				}
			}

			/**
			 * A bitmap hides the extension text and is shown; null clears the icon. The redraw is
			 * posted so it runs after the current layout pass.
			 */
			private fun updateImage(bitmap: Bitmap?, view: View) {
				if (bitmap != null) {
					extensionText.visibility = View.GONE
					super.setImageBitmapInto(bitmap, view)
				} else
					super.setImageDrawableInto(null, view)

				view.post {
					view.invalidate()
				}
			}

			/**
			 * Both overrides ignore results from a request older than the latest progressId, so a
			 * recycled row never gets another message's image.
			 */
			override fun setImageDrawableInto(drawable: Drawable?, view: View) {
				if (progressId == id)
					updateImage(getRoundedDrawable(drawable), view)
			}

			override fun setImageBitmapInto(bitmap: Bitmap?, view: View) {
				if (progressId == id)
					updateImage(getRoundedDrawable(bitmap), view)
			}
		}

		/**
		 * Clicks run once per setOnClickOnceListener.
		 */
		init {
			view.setOnClickOnceListener {
				val m = message

				if (m != null) {

					val fileInfo = fileService.statusForFileAttachment(m)

					when (m.kind) {
						MsgKind.FILE -> {
							when (fileInfo.state) {
								FileTransferState.DONE -> {
									if (fileInfo.cachedPathName != null)
										openFile(activity, fileInfo.cachedPathName, null)
								}
								// Paused or failed plain files restart; files still queued or in
								// progress ignore the click.
								FileTransferState.PAUSED,
								FileTransferState.FAILED -> {
									fileService.start(m, automatic = true)
								}
								else -> {
								}
							}
						}
						MsgKind.VIDEO, MsgKind.IMAGE -> {
							when (fileInfo.state) {
								FileTransferState.DONE -> {
									openImage(m, fileInfo)
								}
								FileTransferState.PAUSED,
								FileTransferState.FAILED -> {
									// Set before starting, so the row opens the viewer when a
									// transfer update rebinds it in DONE state.
									shouldOpenSid = m.sid
									fileService.start(m, automatic = true)
								}
								else -> {
								}
							}
						}
						else -> {
						}
					}
				}
			}
		}

		/**
		 * Messages with a sid open in PhotoViewer, starting from the thumbnail's on-screen
		 * rectangle and paging through images and videos. The data source gets the current items
		 * and whether search is off. Without a sid only the cached file is opened, if any.
		 */
		fun openImage(
			m: FileBasedMessage,
			fileInfo: FileTransferInfo
		) {
			if (m.sid != null) {
				val coordinates = IntArray(2).also {
					extIcon.getLocationOnScreen(it)
				}
				val bounds = Rect(
					coordinates[0],
					coordinates[1],
					coordinates[0] + extIcon.width,
					coordinates[1] + extIcon.height
				)
				val dataSource = PhotoAttachmentDataSource(
					chatId,
					MsgKindFilterImpl(listOf(MsgKind.IMAGE, MsgKind.VIDEO)),
					store,
					!inSearch,
					m.sid,
					items
				)
				PhotoViewer.show(
					activity,
					dataSource,
					m.sid,
					m.localId,
					bounds
				)
			} else {
				if (fileInfo.cachedPathName != null)
					openFile(activity, fileInfo.cachedPathName, null)
			}
		}

		private fun updateExtensionIcon(
			m: FileBasedMessage,
			fileInfo: FileTransferInfo
		) {
			// Text after the last dot, or empty with no dot: "Report.PDF" gives "PDF", which
			// lower-cases to "pdf" and picks the office icon.
			val ext = m.data.name.substringAfterLast(".", "")
			val file = File(fileInfo.cachedPathName ?: "")
			val isOfficeFile =
				OFFICE_FILES.contains(ext.lowercase(Locale.getDefault()))
			// With no cached path, File("") does not exist, so the extension text stays visible.
			val showImage = m.kind != MsgKind.FILE && file.exists()
			extensionText.visibility = if (showImage) View.INVISIBLE else View.VISIBLE
			extensionText.text = ext

			extIcon.setImageResource(
				if (isOfficeFile)
					R.drawable.file_manager_office_icon
				else
					R.drawable.file_manager_other_icon
			)
			// Files not yet fully transferred are shown dimmed.
			extIcon.alpha = if (fileInfo.state == FileTransferState.DONE) 1.0f else 0.5f
		}

		/**
		 * Rows bound to a message that is not file-based keep message null, so clicks do nothing.
		 */
		override fun bind(item: Message) {
			val message = item as? FileBasedMessage
			this.message = message
			if (message == null)
				return
			val fileInfo = fileService.statusForFileAttachment(message)
			name.text = message.data.name

			// A recycled row showing another message forgets the open request.
			if (message.sid != shouldOpenSid)
				shouldOpenSid = null

			if (!loadPreview(fileInfo))
				updateExtensionIcon(message, fileInfo)

			// During transfer the size shows done and total, e.g. progress 0.25 of 4,000,000 bytes
			// gives 1,000,000 of 4,000,000.
			size.text =
				when (fileInfo.state) {
					FileTransferState.QUEUED,
					FileTransferState.IN_PROGRESS
					-> formatFileSizeOf((message.data.size * fileInfo.progress).toLong(), message.data.size)
					else -> formatFileSizeFloat(message.data.size)
				}

			downloadIcon.visibility =
				when (fileInfo.state) {
					FileTransferState.QUEUED,
					FileTransferState.IN_PROGRESS,
					FileTransferState.DONE
					-> View.GONE
					else -> View.VISIBLE
				}

			timestamp.text = activity.getString(
				R.string.chat_media_timestamp,
				Clock.formatChatMediaDate(message.stime),
				Clock.formatChatMediaTime(message.stime)
			)

			timestamp.visibility =
				when (fileInfo.state) {
					FileTransferState.QUEUED,
					FileTransferState.IN_PROGRESS
					-> View.GONE
					else -> View.VISIBLE
				}

			progress.progress = (fileInfo.progress * 100).toInt()
			progress.visibility =
				when (fileInfo.state) {
					FileTransferState.QUEUED,
					FileTransferState.IN_PROGRESS
					-> View.VISIBLE
					else -> View.INVISIBLE
				}

			// Done after the other fields, so the viewer opens for a row that is already up to
			// date.
			if (fileInfo.state == FileTransferState.DONE) {
				if (shouldOpenSid == message.sid) {
					shouldOpenSid = null
					openImage(message, fileInfo)
				}
			}
		}

		/**
		 * Returns false only for messages that are not image or video, so the caller shows the
		 * extension icon. A video payload is copied into an ImageMessage.Payload so both kinds
		 * share the code below.
		 */
		private fun loadPreview(status: FileTransferInfo): Boolean {
			val m = message ?: return false
			val o = when (m) {
				is ImageMessage -> m.data
				is VideoMessage -> {
					ImageMessage.Payload(
						m.data.url,
						m.data.name,
						m.data.size,
						m.data.isRemote,
						m.data.comment,
						m.data.preview_url,
						m.data.width,
						m.data.height
					)
				}
				else -> return false
			}

			// doNotRender is decided by PreviewBuilder from kind and size; such media are shown
			// from the local file and their downloads start when paused.
			val doNotRender = PreviewBuilder.isPreviewMeaningless(m.kind, o.size)
			val file = File(status.cachedPathName ?: "")
			// An outgoing file whose cached copy has exactly the payload size is the sender's own
			// original.
			val isOwnFile = m.flags.outgoing && status.cachedPathName != null && file.exists() && file.length() == o.size
			// files above 2 MB get the server preview while online
			val hasBetterPreview = m.isSent
				&& !doNotRender
				&& file.length() > 2097152L
				&& isInternetAvailable(itemView.context)

			// Paused downloads resume on their own when settings allow it for this kind, size and
			// connection, or when no preview is rendered. The start is posted to run after
			// binding.
			if (status.state == FileTransferState.PAUSED && (
					doNotRender || settings.allowAutoDownload(
						m.kind,
						o.size,
						connectivityMonitor
					)
					)
			) {
				itemView.post {
					fileService.start(m, true)
				}
			}

			// The local file is used for own files without a better preview and for media without
			// a rendered preview; otherwise the server preview URL is used, or empty when there is
			// none.
			val imageUrl = if (isOwnFile && !hasBetterPreview)
				"file://${status.cachedPathName}"
				else if (doNotRender) {
					"file://${status.cachedPathName}"
				} else
					(o.preview_url?.toUri() ?: "")

			// The state is part of the key, so the same URL loads again when the transfer state
			// changes.
			val previewId = "$imageUrl${status.state}"
			if (previewId == previewUrl)
				return true
			updateExtensionIcon(m, status)

			// Otherwise the placeholder icon from updateExtensionIcon stays until a later bind
			// meets one of these conditions, since previewUrl is not updated.
			if (doNotRender || isOwnFile && !hasBetterPreview || status.state == FileTransferState.DONE) {
				previewUrl = previewId
				progressId += 1
				if (imageUrl.isNotEmpty())
					ImageLoader.getInstance().displayImage(
						imageUrl,
						ViewAware(progressId, extIcon)
					)
			}

			return true
		}

		/**
		 * A recycled row drops its image and preview key so the next bind loads again, and cancels
		 * any pending auto-open.
		 */
		override fun unbind(recycle: Boolean) {
			if (recycle) {
				extIcon.setImageBitmap(null)
				previewUrl = null
				shouldOpenSid = null
			}
		}

		override fun attach() {
		}

		override fun detach() {
		}
	}
}
