/*
 * Keeps the client-side view of support tickets: a list of short tickets, live per-ticket flows,
 * comments still being sent, and a summary of the newest update date and viewed flag kept in
 * shared preferences. Server calls are suspending enqueue calls on a dedicated HTTP queue, mostly
 * launched on a main-dispatcher scope. Fetched tickets, pushed events and local viewed marks all
 * pass through update, which feeds observers of that ticket, patches the list once it is loaded,
 * and recomputes the summary. New comments appear first as Sending entries, are then removed on
 * success or marked Failed, and can later be resent or cancelled by id.
 */
package ellevio.mango.tickets

import ellevio.api.tickets.TicketShort
import ellevio.utils.Result
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.core.net.toFile
import androidx.core.net.toUri
import com.pelmebex.talker.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.UUID
import kotlin.math.max
import ellevio.api.Events
import ellevio.api.myAccountAbonentId
import ellevio.api.tickets.SupportTickets
import ellevio.api.tickets.SupportTicketsApi
import ellevio.api.tickets.SupportTicketsSummary
import ellevio.api.tickets.Ticket
import ellevio.api.tickets.TicketAttachment
import ellevio.api.tickets.TicketAuthor
import ellevio.api.tickets.TicketCategory
import ellevio.api.tickets.TicketComment
import ellevio.api.tickets.TicketDeliveryState
import ellevio.api.tickets.TICKET_ATTACHMENT_BUGREPORT_FILENAME
import ellevio.api.tickets.accountFromTicketId
import ellevio.api.tickets.updatedDate
import ellevio.api.tickets.isBugReport
import ellevio.api.tickets.toTicketShort
import ellevio.http.HttpFileDownload
import ellevio.http.HttpQueue
import ellevio.http.createHttpFileDownloader
import ellevio.messenger.AuthStorage
import ellevio.messenger.Profile
import ellevio.notifications.notificationCenter
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.ui.dialogs.ServiceAlertDialog
import ellevio.utils.getFileName
import ellevio.utils.getInputStreamSize
import ellevio.utils.getStringValue
import ellevio.utils.md5
import ellevio.utils.newListByAppending
import ellevio.utils.openContentInputStream
import ellevio.utils.plusPathComponent
import ellevio.utils.suppresOrNull
import ellevio.utils.suppress

private const val TAG = "SupportTicketsImpl"

private fun <T> newEmptyList(): List<T> {
    return ArrayList()
}

/**
 * A Result with no value and no error, used before the first refresh and after eraseAll;
 * refreshTickets replaces it with an empty success while loading.
 */
internal fun uninitializedTicketList(): Result<List<TicketShort>> {
    return Result(null, null, false)
}

class SupportTicketsImpl(
    private val context: Context,
    authStorage: AuthStorage,
    val profile: Profile
) : SupportTickets, SupportTicketsApi {
    /**
     * Holds the latest ticket for one id and the producer scopes of every flow currently
     * collecting it; update stores the ticket and fans it out, and throwError closes every
     * listener with the same exception.
     */
    class MutableTicketObservable(
        var ticket: Ticket?, val listeners: MutableList<ProducerScope<Ticket>>
    ) {
        fun update(ticket: Ticket) {
            this.ticket = ticket
            // trySendBlocking can block the calling thread until a full channel buffer has room.
            listeners.forEach { it.trySendBlocking(ticket) }
        }

        fun throwError(ex: Throwable) {
            listeners.forEach { it.close(ex) }
        }
    }

    /**
     * Non-null while a refresh is in flight; both paths of the refresh clear it so a later call
     * can fetch again.
     */
    private var initializing: Job? = null

    /**
     * Becomes true once a refresh ends, successfully or not; update merges tickets into the list
     * only while it is true.
     */
    private val _initialized = MutableStateFlow(false)

    override val initialized: Boolean
        get() = _initialized.value

    private val _tickets =
        MutableStateFlow<Result<List<TicketShort>>>(uninitializedTicketList())
    /**
     * Keyed by ticket id, holding local comments the server has not yet confirmed, in Sending or
     * Failed state.
     */
    private val _sendingComments = MutableStateFlow<Map<String, List<TicketComment>>>(emptyMap())
    /**
     * Null until tickets are known; init restores it from preferences.
     */
    private val _summary = MutableStateFlow<SupportTicketsSummary?>(null)

    override val tickets = _tickets.asStateFlow()
    override val sendingComments = _sendingComments.asStateFlow()
    override val summary = _summary.asStateFlow()

    override fun refreshTickets() {
        // A call while a refresh is running is ignored, so no parallel fetch starts.
        if (initializing != null) return
        _initialized.value = false
        // While loading, subscribers see an empty success list and initialized false.
        _tickets.value = Result.success(listOf())
        initializing = coroutineScope.launch {
            try {
                // An empty array is treated like a missing one, so both give an empty list and a
                // null update date, which clears the summary.
                val tickets = SupportTicketList().enqueue<SupportTicketList.Response>(actionsQueue).tickets?.takeIf { it.isNotEmpty() }
                initializing = null
                _initialized.value = true
                _tickets.value = Result.success(tickets?.toList() ?: mutableListOf())
                tickets?.forEach { dismissNotificationIfViewed(it.ticketId, it.viewed) }
                // Example: tickets updated at 100 and 250, one of them unviewed, give
                // updateSummary(250, false).
                updateSummary(
                    tickets?.maxOfOrNull { it.updatedDate },
                    tickets?.all { it.viewed }
                )
            } catch (e: Throwable) {
                initializing = null
                _initialized.value = true
                _tickets.value = Result.failure(e)
            }
        }
    }

    /**
     * Null when the list is not loaded, the last refresh failed, or no entry has this id.
     */
    override fun shortTicket(ticketId: String): TicketShort? {
        return tickets.value.valueIfSuccess()?.find { it.ticketId == ticketId }
    }

    /**
     * Each collection registers its own producer scope; only the first collector of an id triggers
     * a fetch, and later ones reuse the cached ticket.
     */
    override fun ticket(ticketId: String): Flow<Ticket> {
        return callbackFlow {
            ticket(ticketId, this)
        }
    }

    private suspend fun ticket(ticketId: String, callbackFlow: ProducerScope<Ticket>) {
        var new = false
        // getOrPut runs the lambda only when no entry exists, so new marks the collector that
        // created it.
        val observed = observableTickets.getOrPut(ticketId) {
            new = true
            MutableTicketObservable(null, mutableListOf())
        }
        observed.listeners.add(callbackFlow)
        Log.d(TAG, "#ticket observe: $ticketId (new $new), size ${observed.listeners.size}")

        // A late subscriber receives the last known ticket at once, before any further updates.
        observed.ticket?.also { callbackFlow.send(it) }

        // A failed fetch closes every current listener of this id with the error, not only this
        // collector.
        if (new) try {
            SupportTicketGet(ticketId).enqueue<Ticket>(actionsQueue).also {
                dismissNotificationIfViewed(it.ticketId, it.viewed)
                // Passing the fetched ticket through update also refreshes the list entry and the
                // summary.
                update(ticketId) { _ -> it }
            }
        } catch (e: Throwable) {
            observed.throwError(e)
        }

        // Suspends until the collector stops or the channel closes; the last listener to leave
        // drops the entry, so the next subscriber fetches again.
        callbackFlow.awaitClose {
            Log.d(TAG, "#ticket unobserve: $ticketId, size ${observed.listeners.size}")
            observed.listeners.remove(callbackFlow)
            if (observed.listeners.isEmpty()) {
                observableTickets.remove(ticketId)
            }
            callbackFlow.cancel()
        }
    }

    override suspend fun create(
        category: TicketCategory, message: String?, attachment: Uri?
    ): String? {
        // A null message is sent as an empty string; when the guarded block yields null the
        // failure is logged and null returned.
        return suppresOrNull {
            val ticketId = SupportTicketCreate(category, message.orEmpty(), attachment)
                .enqueue<SupportTicketCreate.Response>(actionsQueue).ticketId
            Log.d(TAG, "#ticket created: $ticketId, $message")
            ticketId
        } ?: run {
            Log.d(TAG, "#ticket create failed")
            null
        }
    }

    /**
     * transform receives the ticket currently held for observers, or null when nobody observes the
     * id; returning null aborts with no change, so setViewed alters nothing locally for an
     * unobserved ticket.
     */
    private fun update(ticketId: String, transform: (Ticket?) -> Ticket?) {
        val onObserved = observableTickets[ticketId]
        val new = transform(onObserved?.ticket) ?: return

        // Update `ticket`
        onObserved?.update(new)

        // Update `tickets`
        var summaryUpdateDate: Long = new.updatedDate
        // Without a loaded list the summary is nudged from this ticket alone: an unviewed ticket
        // forces viewed false, a viewed one passes null and keeps the old flag.
        var summaryViewed: Boolean? = if (!new.viewed) false else null
        if (initialized) {
            val list = _tickets.value.valueIfSuccess()?.toMutableList() ?: mutableListOf()
            val ts = new.toTicketShort()
            val index = list.indexOfFirst { it.ticketId == ticketId }
            // Replaces the existing short entry with the same id, or appends one.
            if (index == -1) list.add(ts) else list[index] = ts
            _tickets.value = Result.success(list)
            // Recomputed over the whole list, e.g. entries dated 100 and 300, all viewed, give
            // (300, true); updateSummary still keeps any newer stored date.
            summaryUpdateDate = list.maxOfOrNull { it.updatedDate } ?: 0L
            summaryViewed = list.all { it.viewed }
        }

        updateSummary(summaryUpdateDate, summaryViewed)
    }

    private fun addSendingComment(ticketId: String, comment: TicketComment) {
        // A fresh map is built each time so the StateFlow receives a new instance and emits.
        val map = _sendingComments.value.toMutableMap()
        map[ticketId] = map[ticketId].newListByAppending(comment)
        _sendingComments.value = map
    }

    private fun getSendingComment(ticketId: String, commentId: String): TicketComment? {
        return _sendingComments.value[ticketId]?.find { it.commentId == commentId }
    }

    /**
     * Matches by equality, does nothing when the ticket has no entry, and keeps an empty list in
     * the map after the last removal.
     */
    private fun removeSendingComment(ticketId: String, comment: TicketComment) {
        val map = _sendingComments.value.toMutableMap()
        map[ticketId]?.toMutableList()?.apply {
            remove(comment)
            map[ticketId] = this
            _sendingComments.value = map
        }
    }

    /**
     * Matches by identity, so the caller must pass the instance currently stored; if it is absent
     * the new comment is appended, and if the ticket has no list the map is untouched but the
     * transformed comment is still returned.
     */
    private fun changeSendingComment(
        ticketId: String, comment: TicketComment, transform: (TicketComment) -> TicketComment,
    ): TicketComment {
        val map = _sendingComments.value.toMutableMap()
        val new = transform(comment)
        map[ticketId]?.toMutableList()?.apply {
            val index = indexOfFirst { it === comment }
            if (index == -1) add(new) else set(index, new)
            map[ticketId] = this
            _sendingComments.value = map
        }
        return new
    }

    /**
     * Copies the picked content into a random .temp file under the download storage directory and
     * returns its file uri; null when there is no attachment or the guarded block yields null.
     */
    private fun prepareTempFile(attachment: Uri?): Uri? {
        return attachment?.let {
            suppresOrNull {
                val temp = File(
                    fileDownloadConfig.storageDir.plusPathComponent("${UUID.randomUUID()}.temp")
                )
                temp.parentFile?.mkdirs()
                temp.outputStream().buffered().use { os ->
                    attachment.openContentInputStream().use { it.copyTo(os) }
                }
                Uri.fromFile(temp)
            }
        }
    }

    /**
     * Moves a sent temp file to the cached file path the downloader reports for this name and the
     * md5 of the server file id; skipped when no cache state exists or its status is already DONE.
     */
    private fun commitTempFile(attachmentTemp: Uri, filename: String, fileId: String) {
        val file = attachmentTemp.toFile()
        val state = fileDownload.cached(filename, fileId.md5()) ?: return
        if (state.status != HttpFileDownload.Status.DONE) {
            try {
                file.renameTo(state.cachedFile)
            } catch (e: Throwable) {
                Log.e(TAG, "can't rename file '$file' to '${state.cachedFile}'", e)
            }
        }
    }

    override fun addComment(ticketId: String, message: String?, attachment: Uri?): Job {
        return coroutineScope.launch {
            // Clock.utc() is divided by 1000, so a reading of 12345 becomes 12.
            val date = Clock.utc() / 1000
            val attachmentTemp = prepareTempFile(attachment)
            // sourceUrl is the temp file uri, or an empty string when the copy failed; the
            // filename falls back to "file".
            val comment = TicketComment(
                UUID.randomUUID().toString(), date,
                TicketAuthor(myAccountAbonentId), message.orEmpty(),
                attachment?.let { data ->
                    listOf(
                        TicketAttachment(
                            UUID.randomUUID().toString(), "",
                            data.getFileName(context) ?: "file", attachmentTemp?.toString() ?: "",
                            data.getInputStreamSize()
                        )
                    )
                }, TicketDeliveryState.Sending
            )
            // The comment is listed as Sending before any network call, so it shows at once.
            addSendingComment(ticketId, comment)
            sendComment(ticketId, comment)
        }
    }

    /**
     * The attachment starts with no source and size 0; sendComment builds the log zip through
     * prepareLogs on each attempt, including resends.
     */
    override fun addLogsComment(ticketId: String): Job {
        return coroutineScope.launch {
            val date = Clock.utc() / 1000
            val message = getStringValue(R.string.support_tickets_bugreport_message)
            val filename = TICKET_ATTACHMENT_BUGREPORT_FILENAME
            val comment = TicketComment(
                UUID.randomUUID().toString(), date,
                TicketAuthor(myAccountAbonentId), message,
                listOf(
                    TicketAttachment(
                        UUID.randomUUID().toString(), "",
                        filename, null, 0L
                    )
                ), TicketDeliveryState.Sending
            )
            addSendingComment(ticketId, comment)
            sendComment(ticketId, comment)
        }
    }

    private suspend fun prepareLogs(ticketId: String, comment: TicketComment): TicketComment? {
        // Returns null when there is no attachment or the zip cannot be produced, which
        // sendComment turns into a failed comment.
        val attachment = comment.attachments?.firstOrNull() ?: return null
        val logFile = Log.produceLogZip(context, null, ticketId)
        if (logFile == null) {
            Log.d(TAG, "#ticket log add failed")
            return null
        }
        // Keeps the placeholder id, type, name and size and only points sourceUrl at the new zip.
        val addedAttachments = listOf(
            TicketAttachment(
                attachment.fileId,
                attachment.type,
                attachment.filename,
                Uri.fromFile(logFile).toString(),
                attachment.size
            )
        )
        return changeSendingComment(ticketId, comment) {
            it.copy(attachments = addedAttachments)
        }
    }

    private suspend fun sendComment(ticketId: String, comment: TicketComment) {
        // current tracks the instance held in _sendingComments, because changeSendingComment
        // matches by identity and the failure path must mark that exact object.
        var current = comment
        try {
            if (current.isBugReport()) current = prepareLogs(ticketId, current)
                ?: throw FileNotFoundException()

            val message = current.message
            val attachment = current.attachments?.firstOrNull()
            val attachmentUri = attachment?.sourceUrl?.toUri()

            // The limit comes from the profile or defaults to 30 * 1024 * 1024 = 31457280 bytes; a
            // 40 MiB file shows the dialog with 30 and fails the send.
            attachmentUri?.let { uri ->
                val sizeMaxBytes = profile.cloudStorageInfo.bpmFileMaxSize ?: (30 * 1024 * 1024L)
                val size: Long = getInputStreamSize(uri)
                if (size > sizeMaxBytes) {
                    ServiceAlertDialog.show(
                        context, context.getString(
                            R.string.file_picker_file_too_large, sizeMaxBytes / 1024 / 1024
                        )
                    )
                    throw IllegalArgumentException("$size > $sizeMaxBytes")
                }
            }

            val response = SupportTicketAddComment(
                ticketId, message, attachmentUri, attachment?.filename
            ).enqueue<SupportTicketAddComment.Response>(actionsQueue)
            val fileId = response.fileId
            // After upload a bug report zip is deleted; another attachment is moved into the
            // download cache only when the server returned a file id.
            if (current.isBugReport()) {
                suppress { attachmentUri?.toFile()?.delete() }
            } else if (attachmentUri != null && fileId != null) {
                commitTempFile(attachmentUri, attachment!!.filename, fileId)
            }
            Log.d(TAG, "#ticket comment added: $ticketId, $message")
            // On success the local copy disappears; the server's version of the comment is not
            // inserted here.
            removeSendingComment(ticketId, current)
        } catch (e: Throwable) {
            Log.d(TAG, "#ticket comment add failed: $e")
            // The comment stays listed as Failed, where resendComment or cancelComment can find it
            // by id.
            changeSendingComment(ticketId, current) { c ->
                c.copy(deliveryState = TicketDeliveryState.Failed)
            }
        }
    }

    override fun resendComment(ticketId: String, commentId: String): Job {
        return coroutineScope.launch {
            // Does nothing if the comment is no longer listed.
            val comment = getSendingComment(ticketId, commentId) ?: return@launch
            val date = Clock.utc() / 1000
            // The comment gets a fresh creation time and Sending state, and the new stored
            // instance is handed to sendComment so later identity matches succeed.
            sendComment(ticketId, changeSendingComment(ticketId, comment) { c ->
                c.copy(createdDate = date, deliveryState = TicketDeliveryState.Sending)
            })
        }
    }

    override fun cancelComment(ticketId: String, commentId: String): Job {
        return coroutineScope.launch {
            val comment = getSendingComment(ticketId, commentId) ?: return@launch
            // Only a bug report's attachment file is deleted before the comment is dropped from
            // the list.
            if (comment.isBugReport()) suppress {
                comment.attachments?.firstOrNull()?.sourceUrl?.toUri()?.toFile()?.delete()
            }
            removeSendingComment(ticketId, comment)
        }
    }

    override fun setViewed(ticketId: String): Job {
        return coroutineScope.launch {
            // Passing byUserIntent true is what makes dismissNotificationIfViewed cancel the chat
            // notification.
            dismissNotificationIfViewed(ticketId, true, true)
            // Local state changes before the server call, so observers see the ticket as viewed
            // without waiting.
            update(ticketId) { ticket -> ticket?.copy(viewed = true) }
            suppress { SupportTicketSetViewed(ticketId).enqueue<Unit>(actionsQueue) }
            Log.d(TAG, "#ticket viewed: $ticketId")
        }
    }

    override fun ensureInitialized() {
        // Any summary counts, including one restored from preferences at startup, in which case no
        // fetch happens here.
        if (_summary.value != null) return
        refreshTickets()
    }

    /**
     * Resets preferences, the action queue, all published state and the file cache to the state
     * before the first refresh.
     */
    fun eraseAll() {
        prefs.edit().clear().apply()
        actionsQueue.eraseAll()
        _initialized.value = false
        _tickets.value = uninitializedTicketList()
        _sendingComments.value = emptyMap()
        _summary.value = null
        fileDownload.eraseAll()
    }

    override fun handleSupportTicketUpdate(event: Events.SupportTicketUpdated) {
        // The event's ticket replaces whatever is stored; when nobody observes it and the list is
        // not loaded, only the summary changes.
        event.ticket.also {
            val ticket = it.ticketId
            dismissNotificationIfViewed(ticket, it.viewed)
            update(ticket) { t ->
                it
            }
        }
    }

    /**
     * A null date clears the summary and its preferences; otherwise the date never moves backwards
     * and a null viewed keeps the old flag, e.g. old (300, true) with (200, false) becomes (300,
     * false).
     */
    private fun updateSummary(updateDate: Long?, viewed: Boolean?) {
        if (updateDate == null) {
            _summary.value = null
            prefs.edit().remove(STATE_LAST_UPDATE).remove(STATE_VIEWED).apply()
            return
        }
        val oldValue = _summary.value
        val newValue = SupportTicketsSummary(
            max(updateDate, oldValue?.updatedDate ?: 0L),
            viewed ?: oldValue?.viewed ?: false
        )
        // Preferences are written only when the summary actually changes.
        if (oldValue != newValue) {
            _summary.value = newValue
            prefs.edit().putLong(STATE_LAST_UPDATE, newValue.updatedDate)
                .putBoolean(STATE_VIEWED, newValue.viewed).apply()
        }
    }

    private fun dismissNotificationIfViewed(
        ticketId: String, viewed: Boolean, byUserIntent: Boolean = false
    ) {
        // Cancels the chat notification only when both flags are true; otherwise the call does
        // nothing.
        if (byUserIntent && viewed) {
            notificationCenter.chatNotificationsList
                .cancelChatNotification(accountFromTicketId(ticketId))
        }
    }


    /**
     * Jobs launched here run on the main thread and suspend while their requests wait in the
     * queue.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main)
    /**
     * Per-ticket observer entries; a plain map with no synchronization.
     */
    private val observableTickets =
        mutableMapOf<String, MutableTicketObservable>()
    val fileDownloadConfig = HttpFileDownload.Config.toCacheStorage("Documents")
    override val fileDownload = createHttpFileDownloader(
        authStorage, fileDownloadConfig
    ) as HttpFileDownload
    private val prefs = context.getSharedPreferences("support-tickets", Context.MODE_PRIVATE)
    override val actionsQueue: HttpQueue = SupportTicketsQueue(context, authStorage)

    /**
     * Must stay below prefs, because property initializers and init blocks run in declaration
     * order.
     */
    init {
        if (prefs.contains(STATE_LAST_UPDATE)) {
            _summary.value = SupportTicketsSummary(
                prefs.getLong(STATE_LAST_UPDATE, 0), prefs.getBoolean(STATE_VIEWED, false)
            )
        }
    }

    companion object {
        private const val STATE_LAST_UPDATE = "state-last-update"
        private const val STATE_VIEWED = "state-viewed"
    }
}
