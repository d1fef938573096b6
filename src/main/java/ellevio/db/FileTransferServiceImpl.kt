/*
 * Runs uploads and downloads of chat attachments and reports their progress. Each transfer is a
 * FileTransfer held in activeTransfers, keyed by an id taken from the message's server id or local
 * id. Transfers waiting for a slot sit in one of two queues, and the queues are saved through
 * FileTransferStorage whenever they change. Blocking file and setup work runs in order on a
 * single-thread executor, while completion, failure and listener callbacks are posted to a
 * main-thread Handler. Uploads go out chunk by chunk, and each chunk's response schedules the
 * next; downloads append to a temp file that is renamed once complete. Public entry points first
 * block in waitForInit until restoreTransfers has reloaded the saved queues.
 */
package ellevio.db

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.LruCache

import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.chat.media.VideoConverter

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlinx.coroutines.asCoroutineDispatcher

import kotlin.math.min

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import ellevio.serverApi
import ellevio.settings
import ellevio.api.FileServerApi
import ellevio.api.EllevioApiHttpQueue
import ellevio.classes.FilesForegroundService
import ellevio.classes.ProgressInputStream
import ellevio.classes.ProgressOutputStream
import ellevio.classes.Storage
import ellevio.errors.NetworkException
import ellevio.errors.SystemException
import ellevio.errors.UnrecoverableException
import ellevio.http.HttpResponse
import ellevio.http.QueueEndpoint
import ellevio.messenger.AuthStorage
import ellevio.messenger.CallMessage
import ellevio.messenger.CallRecordMessage
import ellevio.messenger.ConnectivityMonitor
import ellevio.messenger.FaxMessage
import ellevio.messenger.FileBasedMessage
import ellevio.messenger.FileMessage
import ellevio.messenger.FileTransferInfo
import ellevio.messenger.FileTransferService
import ellevio.messenger.FileTransferState
import ellevio.messenger.HistoryStorage
import ellevio.messenger.Message
import ellevio.messenger.ImageMessage
import ellevio.messenger.MsgFlags
import ellevio.messenger.MsgKind
import ellevio.messenger.TextMessage
import ellevio.messenger.VideoMessage
import ellevio.messenger.VoiceMessage
import ellevio.serialization.JsonPrimitive
import ellevio.serialization.json
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.singletons.PreviewBuilder
import ellevio.utils.async
import ellevio.utils.copyFrom
import ellevio.utils.getCurrentStackTrace
import ellevio.utils.getFileName
import ellevio.utils.getInputStreamSize
import ellevio.utils.getNameTag
import ellevio.utils.openContentInputStream
import ellevio.utils.randomCleanUUID
import ellevio.utils.saveToGallery
import ellevio.utils.startProfiler
import ellevio.utils.stopProfiler
import ellevio.utils.uiThread
import ellevio.utils.withFileUriPrefix

/**
 * Passes a fresh FileTransferNotifier to Storage, and every listener callback in this class goes
 * through it as notifier. Registering as a ConnectivityMonitor.Listener lets queued transfers
 * restart when the network returns.
 */
class FileTransferServiceImpl(
    val context: Context,
    val historyStorage: HistoryStorage,
    authStorage: AuthStorage,
    internal val connectivityMonitor: ConnectivityMonitor,
) : Storage<FileTransferService.Listener, FileTransferNotifier>(
    FileTransferNotifier()
), FileTransferService, ConnectivityMonitor.Listener {


    companion object {
        /**
         * Milliseconds between a 200 response for the final chunk and the finishUpload call that
         * follows.
         */
        private const val PROGRESS_COMPLETION_DELAY = 300L
        /**
         * Minimum interval, in milliseconds, handed to withProgress for the upload, preview and
         * download progress callbacks.
         */
        private const val PROGRESS_THROTTLE_INTERVAL = 300L
        /**
         * Size of the first chunk of an upload, used while uploadProgressBytes is still 0. That is
         * 16384 bytes, or 16 KiB; later chunks use getUploadChunkSize.
         */
        private const val UPLOAD_PROBE_CHUNK_SIZE = 16384L
        internal const val TAG = "FileTransferService"

        /**
         * Renders the server id as decimal text, so sid 42 gives the key "42".
         */
        internal fun fileTransferIdFromSid(sid: Long): String = sid.toString()
        /**
         * Keys built from server ids and from local ids share the same activeTransfers map, and
         * markMessageSent depends on this to find an upload by its local id.
         */
        private fun fileTransferIdFromLocalId(localId: String): String = localId
    }

    /**
     * Holds the byte total from the last aggregate report. handleTransfersChanged compares it with
     * the new total to drop repeated reports.
     */
    private var lastUpdateTransferState: Long = 0
    /**
     * Holds the SystemClock.elapsedRealtime value of the last aggregate report; reports with an
     * unchanged total inside one second are skipped.
     */
    private var lastUpdateTransferStatus: Long = 0

    /**
     * A transfer taken into a free slot is reported, as ResumeOperationAsync does.
     */
    internal fun resumeOperationStart(transfer: FileTransfer) {
        // Listeners get the transfer's new state first. handleTransfersChanged then saves the
        // queues and refreshes the foreground notification.
        notifyTransferUpdate(transfer)
        handleTransfersChanged()
    }

    /**
     * Nothing could start in this run; only the state is logged.
     */
    internal fun resumeOperationIdle() = logState()

    /**
     * Builds a single log line: active transfers after "***", the upload queue after "+++" and the
     * download queue after "---". Each entry is the transfer's toString.
     */
    internal fun logState() {
        val sb = StringBuilder("#ft #state ***")
        activeTransfers.values.forEach { sb.append(it).append(' ') }
        sb.append(", +++")
        activeUploadsQueue.forEach { sb.append(it).append(' ') }
        sb.append(", ---")
        activeDownloadsQueue.forEach { sb.append(it).append(' ') }
        Log.p(TAG, sb.toString())
    }

    /**
     * Finds the transfer in activeTransfers and then in the temporaryTransfers LRU cache. A
     * status-only transfer built by the factory goes into temporaryTransfers, not into
     * activeTransfers, so asking for a status never queues any work. The result is a
     * FileTransferInfo snapshot, not the live transfer.
     */
    private fun getTransferStatus(
        fileTransferId: String,
        downloadUri: String?,
        transformerFunc: Function1<String, FileTransfer>
    ): FileTransferInfo {
        var fileTransfer = activeTransfers[fileTransferId]
        if (fileTransfer == null) fileTransfer = temporaryTransfers[fileTransferId]
        // For downloads, a caller-supplied link that differs from the stored uri means the file
        // has to come from somewhere else. The old transfer is cancelled, which also pulls it from
        // the queues and restarts the scheduler, and a new one is built below.
        if (fileTransfer != null && !fileTransfer.isUpload && downloadUri != null && fileTransfer.uri != downloadUri) {
            cancel(fileTransfer)
            fileTransfer = null
        }
        if (fileTransfer == null) {
            fileTransfer = transformerFunc(fileTransferId)
            // This put replaces any older entry under the same id, including one whose link just
            // changed.
            temporaryTransfers.put(fileTransferId, fileTransfer)
            // New status-only transfers get their state from the disk right away: uploads become
            // PAUSED, and downloads become DONE or PAUSED depending on whether the local file is
            // complete.
            initFileStatus(fileTransfer)
        } else {
            // A download remembered as DONE is checked again, because its file may have been
            // deleted or truncated since then. If so it drops back to PAUSED and can be downloaded
            // again.
            if (!fileTransfer.isUpload && fileTransfer.state == FileTransferState.DONE && !isFileFinished(
                    fileTransfer,
                    File(fileTransfer.localPath)
                )
            ) {
                fileTransfer.state = FileTransferState.PAUSED
            }
        }
        return fileTransfer.toFileTransferInfo()
    }

    /**
     * Only the main file server reports session expiry and missing authorization to this delegate,
     * through apiEventListener; events from the remote file server are ignored.
     */
    override fun setSessionDelegate(sessionDelegate: EllevioApiHttpQueue.SessionListener) {
        this.sessionDelegate = sessionDelegate
    }

    /**
     * The link passed is null, so for file messages a stored download is never rebuilt because its
     * uri changed.
     */
    override fun statusForFileAttachment(fileMessage: FileBasedMessage): FileTransferInfo {
        waitForInit()
        return getTransferStatus(
            getFileTransferId(fileMessage),
            null,
            FileAttachmentTransferFactory(
                fileMessage
            )
        )
    }

    override fun statusForFileAttachment(
        callMessage: CallMessage,
        link: String
    ): FileTransferInfo? {
        waitForInit()
        val transferId = getFileTransferId(callMessage)
        // A call message that yields no transfer id has no attachment, so the result is null
        // rather than a status.
        return if (transferId == null)
            null
        else
            getTransferStatus(
                transferId,
                link,
                CallAttachmentTransferFactory(
                    callMessage, link
                )
            )
    }


    override fun statusForFileAttachment(
        callRecordMessage: CallRecordMessage,
        link: String
    ): FileTransferInfo? {
        waitForInit()
        val transferId = getFileTransferId(callRecordMessage)
        return if (transferId == null)
            null
        else
            getTransferStatus(
                transferId,
                link,
                CallRecordAttachmentTransferFactory(
                    callRecordMessage, link
                )
            )
    }

    /**
     * Returns the local path of a call recording only when a download's file exists and holds at
     * least one byte; uploads always give null. A transfer built by the factory here is used once
     * and not cached. Completeness is judged by file length only, not against totalSizeBytes.
     */
    private fun getCallRecordFile(
        fileTransferId: String,
        transformerFunc: Function1<String, FileTransfer>
    ): String? {
        val fileTransfer = activeTransfers[fileTransferId]
            ?: temporaryTransfers[fileTransferId]
            ?: transformerFunc(fileTransferId)

        if (!fileTransfer.isUpload) {
            val file = File(fileTransfer.localPath)
            if (file.exists() && file.length() > 0)
                return file.path
        }

        return null
    }

    override fun getCallRecordFile(callMessage: CallMessage): String? {
        waitForInit()
        return getFileTransferId(callMessage)?.let {
            getCallRecordFile(
                it, CallRecordFileFactory(
                    callMessage
                )
            )
        }
    }


    override fun getCallRecordFile(callRecordMessage: CallRecordMessage): String? {
        waitForInit()
        return getFileTransferId(callRecordMessage)?.let {
            getCallRecordFile(
                it, CallRecordMessageFileFactory(
                    callRecordMessage
                )
            )
        }
    }

    /**
     * Does nothing when the id is already active, so calling it again does not queue a second
     * download. Otherwise the transfer is registered in both activeTransfers and the download
     * queue, saved, and its manual-stop flag is cleared. The final resumeOperation lets the
     * executor start it if a download slot is free.
     */
    private fun download(fileTransferId: String, transformerFunc: Function1<String, FileTransfer>) {
        if (activeTransfers[fileTransferId] != null)
            return
        // A fresh transfer is always built here, even when temporaryTransfers already holds one
        // for this id.
        val fileTransfer = transformerFunc(fileTransferId)
        fileTransfer.state = FileTransferState.QUEUED
        fileTransfer.resetFails()
        activeTransfers.put(fileTransferId, fileTransfer)
        activeDownloadsQueue.add(fileTransfer)
        Log.p(TAG, "#ft #download enqueued $fileTransfer")
        notifyTransferUpdate(fileTransfer)
        handleTransfersChanged()
        changeTransferStoppedState(fileTransfer, false)
        resumeOperation(false)
    }

    private fun download(fileMessage: FileBasedMessage) {
        download(
            getFileTransferId(fileMessage),
            FileMessageTransferFactory(
                fileMessage
            )
        )
    }

    /**
     * Call messages without a transfer id are ignored silently.
     */
    private fun download(callMessage: CallMessage, link: String) {
        val transferId = getFileTransferId(callMessage)
        if (transferId == null)
            return
        else
            download(
                transferId,
                CallTransferFactory(
                    callMessage, link
                )
            )
    }

    private fun download(callRecordMessage: CallRecordMessage, link: String) {
        val transferId = getFileTransferId(callRecordMessage)
        if (transferId == null)
            return
        else
            download(
                transferId,
                CallRecordTransferFactory(
                    callRecordMessage, link
                )
            )
    }

    /**
     * Used when the caller has no progress callback, so an empty lambda is passed on. A null uri
     * path turns into a File with an empty path, which the converter then receives.
     */
    override fun uploadVideo(chatId: String, sourceUri: Uri, isTemporaryFile: Boolean, replyTo: Message?, comment: TextMessage.Payload?) {
        if (sourceUri.scheme == null || sourceUri.scheme == "file") {
            uploadVideo(chatId, File(sourceUri.path ?: ""), isTemporaryFile, replyTo, comment) { _, _, _, _ -> }
            return
        }
        // Other uris are copied into the cache first, since the converter reads a file; the copy
        // is deleted once its upload has started.
        async(queue) {
            // The copy lives in the Video cache under a random UUID, named from the content's
            // display name, or "video.mp4" when that is unknown.
            val copy = File(FileTransfer.buildCachePath("Video", sourceUri.getFileName(context) ?: "video.mp4", null, randomCleanUUID()))
            try {
                copy.parentFile?.mkdirs()
                // Copies with a 512 * 1024 = 524288 byte buffer. A failure is only logged; no
                // message is created and no callback fires.
                sourceUri.openContentInputStream().use { input -> FileOutputStream(copy).use { it.copyFrom(input, 512 * 1024) } }
            } catch (e: Throwable) {
                Log.e(TAG, "#ft #upload can't copy video '$sourceUri' - ${e.message}")
                return@async
            }
            // Conversion starts on the UI thread with isTemporaryFile set to true, because the
            // copy belongs to this service.
            uiThread { uploadVideo(chatId, copy, true, replyTo, comment) { _, _, _, _ -> } }
        }
    }

    override fun uploadVideo(chatId: String, file: File, isTemporaryFile: Boolean, callback: (Boolean?, Float, String?, File) -> Unit) =
        uploadVideo(chatId, file, isTemporaryFile, null, null, callback)

    /**
     * Blocks until the saved transfers are loaded, then converts the video into the Video cache
     * under "<name>.converted.mp4". For example, "clip.mov" becomes "clip.converted.mp4". The
     * converter reports back through UploadVideoCallback, which carries the source file, the
     * temporary flag, the reply and the comment.
     */
    private fun uploadVideo(
        chatId: String,
        file: File,
        isTemporaryFile: Boolean,
        replyTo: Message?,
        comment: TextMessage.Payload?,
        callback: (Boolean?, Float, filePath: String?, preview: File) -> Unit,
        ) {
        this.waitForInit()
        val convertedFile = File(
            FileTransfer.buildCachePath(
                "Video",
                file.nameWithoutExtension + ".converted.mp4",
                null,
                null
            )
        )
        convertedFile.parentFile?.mkdirs()
        VideoConverter.convertVideo(
            context,
            file,
            convertedFile,
            UploadVideoCallback(
                callback,
                file,
                this,
                chatId,
                isTemporaryFile,
                replyTo,
                comment
            )
        )

    }

    /**
     * Finishes a converted video: moves it to a cache path keyed by a new local id, checks it,
     * builds the outgoing VideoMessage and hands it to doUpload.
     */
    internal fun uploadVideo(
        chatId: String,
        convertedFile: File,
        filename: String,
        replyTo: Message?,
        comment: TextMessage.Payload?,
    ) {
        val localId = randomCleanUUID()
        val path = FileTransfer.buildCachePath("Video", filename, null, localId)
        val newFile = File(path)
        try {
            // The Boolean returned by renameTo is not read; only a thrown exception reaches the
            // log below.
            convertedFile.renameTo(newFile)
        } catch (e: Throwable) {
            Log.e(TAG, "can't rename file '$convertedFile' to '$newFile'")
        }
        val uri = newFile.withFileUriPrefix()
        val videoInfo = VideoConverter.getVideoInfo(context, uri)
        // A zero size, width or height means the file has no usable video track. The method then
        // returns without creating a message or a transfer.
        if (videoInfo.fileSize == 0L || videoInfo.displayWidth == 0 || videoInfo.displayHeight == 0) {
            Log.wP(
                TAG,
                "file '$uri' contains no video, size=${videoInfo.fileSize}, w=${videoInfo.displayWidth}, h=${videoInfo.displayHeight}, duration=${videoInfo.duration}"
            )
            return
        }
        // A PayloadLink with a null domain and isRemote set to false marks the file as local and
        // not yet uploaded. resumeUpload relies on the empty domain when it restarts such
        // messages.
        val payload = VideoMessage.Payload(FileBasedMessage.PayloadLink(null, uri.toString()), filename, videoInfo.fileSize, false, comment, null, videoInfo.displayWidth, videoInfo.displayHeight, videoInfo.duration)
        val serializer = apiFileServer.serializer
        // Starts with no server id and a fresh local id, flagged as outgoing; the transfer id is
        // therefore derived from the local id until the server assigns one.
        val msg = VideoMessage(null, localId, Clock.utc(), chatId, null, serializer.serialize(serializer.xson.encodeToJsonElement(VideoMessage.Payload.serializer(), payload)), MsgFlags(MsgFlags.OUTGOING), replyTo?.toJson(), null, null)
        // VideoSpecified carries the dimensions, the duration, the replied-to server id and the
        // comment. performUpload adds them to the upload parameters through putParams.
        val videoInfoSpec = VideoSpecified(videoInfo.displayWidth, videoInfo.displayHeight, videoInfo.duration, replyTo?.sid, comment)
        doUpload(chatId, uri, FileTransfer.fromMessage(getFileTransferId(msg), msg, videoInfoSpec, true), msg)
    }

    override fun uploadImage(chatId: String, sourceUri: Uri,
                             filename: String, replyTo: Message?, comment: TextMessage.Payload?) {
        waitForInit()
        // Image size and dimensions come from PreviewBuilder. A zero in any of them rejects the
        // upload before a message exists.
        val info = PreviewBuilder.getImageInfo(sourceUri.toString())
        if (info.fileSize == 0L || info.width == 0 || info.height == 0) {
            Log.wP(
                TAG,
                "file '$sourceUri' contains no image, size=${info.fileSize}, w=${info.width}, h=${info.height}"
            )
            return
        }

        // A ".jpg" suffix is added only when the name has no dot at all. "photo" becomes
        // "photo.jpg", while "scan.v2" stays as it is.
        val nameWithExtension = if (filename.contains('.')) filename else "$filename.jpg"

        val payload = ImageMessage.Payload(
            url = FileBasedMessage.PayloadLink(null, sourceUri.toString()),
            name = nameWithExtension,
            size = info.fileSize,
            isRemote = false,
            comment = comment,
            preview_url = null,
            width = info.width,
            height = info.height
        )
        val localId = randomCleanUUID()
        val serializer = apiFileServer.serializer
        val msg = ImageMessage(
            null,
            localId,
            Clock.utc(),
            chatId,
            null,
            serializer.serialize(serializer.xson.encodeToJsonElement(ImageMessage.Payload.serializer(), payload)),
            MsgFlags(MsgFlags.OUTGOING),
            replyTo?.toJson(),
            null,
            null
        )
        val imageInfoSpec = ImageSpecified(info.width, info.height, replyTo?.sid, comment)
        doUpload(chatId, sourceUri, FileTransfer.fromMessage(getFileTransferId(msg), msg, imageInfoSpec, true), msg)
    }

    override fun uploadFax(chatId: String, number: String,
                           sourceUri: Uri, filename: String, faxStartTime: Long?) {
        waitForInit()
        // The size is measured from the source stream, because the payload needs it before any
        // bytes are sent.
        val size = getInputStreamSize(sourceUri)

        // The fax starts in the SENDING state with the given number and start time; the first
        // field is left empty.
        val faxInfo = FaxMessage.FaxInfo("", FaxMessage.FaxState.SENDING.value, null, faxStartTime, number)

        val payload = FaxMessage.Payload(
            url = FileBasedMessage.PayloadLink(null, sourceUri.toString()),
            name = filename,
            size = size,
            isRemote = false,
            fax = faxInfo
        )
        val localId = randomCleanUUID()
        val serializer = apiFileServer.serializer
        val msg = FaxMessage(
            null,
            localId,
            Clock.utc(),
            chatId,
            null,
            serializer.serialize(serializer.xson.encodeToJsonElement(FaxMessage.Payload.serializer(), payload)),
            MsgFlags(MsgFlags.OUTGOING)
        )
        // Its message kind is FAX, so performUpload leaves the "type" parameter out for this
        // upload.
        val info = UploadMessageSpecified.fromMessage(msg)
        doUpload(chatId, sourceUri, FileTransfer.fromMessage(getFileTransferId(msg), msg, info, true), msg)
    }


    override fun uploadVoice(
        chatId: String,
        recordFile: File,
        duration: Long,
        replyTo: Message?,
        comment: TextMessage.Payload?
    ) {
        waitForInit()
        val filename = recordFile.name
        // The recording is already a local file, so its path serves as the source uri and its
        // length as the size.
        val sourceUri = recordFile.withFileUriPrefix()
        val size = recordFile.length()

        val payload = VoiceMessage.Payload(
            url = FileBasedMessage.PayloadLink(null, sourceUri.toString()),
            name = filename,
            size = size,
            isRemote = false,
            comment = comment,
            duration = duration
        )
        val localId = randomCleanUUID()
        val msg = VoiceMessage(
            null,
            localId,
            Clock.utc(),
            chatId,
            null,
            json.encodeToString(VoiceMessage.Payload.serializer(), payload),
            MsgFlags(MsgFlags.OUTGOING),
            replyTo?.toJson(),
            null,
            null
        )
        val info = VoiceSpecified(duration, replyTo?.sid, comment)
        val transferId = getFileTransferId(msg)
        doUpload(chatId, sourceUri, FileTransfer.fromMessage(transferId, msg, info, true), msg)
    }

    override fun upload(
        chatId: String,
        sourceUri: Uri,
        filename: String,
        replyTo: Message?,
        comment: TextMessage.Payload?
    ) {
        waitForInit()
        // Generic files carry no dimensions. UploadMessageSpecified.fromMessage derives the upload
        // details from the message itself.
        val size = getInputStreamSize(sourceUri)
        val payload = FileMessage.Payload(
            url = FileBasedMessage.PayloadLink(null, sourceUri.toString()),
            name = filename,
            size = size,
            isRemote = false,
            comment = comment
        )
        val localId = randomCleanUUID()
        val serializer = apiFileServer.serializer
        val msg = FileMessage(
            null,
            localId,
            Clock.utc(),
            chatId,
            null,
            serializer.serialize(serializer.xson.encodeToJsonElement(FileMessage.Payload.serializer(), payload)),
            MsgFlags(MsgFlags.OUTGOING),
            replyTo?.toJson(),
            null,
            null
        )
        val info = UploadMessageSpecified.fromMessage(msg)
        val transferId = getFileTransferId(msg)
        doUpload(chatId, sourceUri, FileTransfer.fromMessage(transferId, msg, info, true), msg)
    }

    /**
     * Adds the outgoing message to history before any bytes move, so the chat shows it at once.
     * Here the transfer goes only into activeTransfers, not into activeUploadsQueue; the rest of
     * the setup runs in UploadAsyncTask on the executor, after anything submitted earlier.
     */
    private fun doUpload(chatId: String, sourceUri: Uri, fileTransfer: FileTransfer, message: FileBasedMessage) {
        fileTransfer.state = FileTransferState.QUEUED
        fileTransfer.resetFails()
        val transferId = getFileTransferId(message)
        activeTransfers[transferId] = fileTransfer
        historyStorage.addOutgoingMessage(message)
        Log.p(TAG, "#ft #upload added outmsg - $chatId, ${message.localId} - $sourceUri")
        logState()
        async(queue, UploadAsyncTask(fileTransfer, sourceUri, chatId, message, this))
    }

    /**
     * Stops a transfer but keeps it in activeTransfers and in its queue. The state turns PAUSED
     * before anything else, so a response arriving late is dropped by handleUploadResponse, and
     * handleTransferFailure leaves the transfer paused when it sees a cancellation.
     */
    private fun pause(transferId: String) {
        waitForInit()
        val fileTransfer = activeTransfers.get(transferId) ?: return
        fileTransfer.state = FileTransferState.PAUSED
        val op = fileTransfer.operationRequest
        if (op != null) {
            // Uris of remote files are served by remoteFileServer, which runs with empty
            // credentials, so any pending request has to be removed from the queue that holds it.
            val api = if (fileTransfer.isUriRemote) remoteFileServer else apiFileServer
            api.removeObsoleteActionsByEndpoint(op)
            try {
                (op as? FileServerApi.DownloadFile)?.stream?.abort()
            } catch (e: Throwable) {
                Log.e(this::class.getNameTag(), e)
            }
        }
        fileTransfer.uploadStream?.close()
        fileTransfer.uploadStream = null
        // An unsent upload is shown as failed in history, and the stopped flag keeps automatic
        // starts from resuming it.
        changeMessageFailedStateIfUpload(fileTransfer, true)
        changeTransferStoppedState(fileTransfer, true)
        Log.p(TAG, "#ft #paused $fileTransfer")
        notifyTransferUpdate(fileTransfer)
        handleTransfersChanged()
        // The freed slot goes to the next queued transfer of the same direction.
        resumeOperation(fileTransfer.isUpload)
    }

    override fun pause(fileMessage: FileBasedMessage) {
        pause(getFileTransferId(fileMessage))
    }

    override fun pause(callMessage: CallMessage) {
        getFileTransferId(callMessage)?.let {
            pause(it)
        }
    }

    override fun pause(callRecordMessage: CallRecordMessage) {
        getFileTransferId(callRecordMessage)?.let {
            pause(it)
        }
    }

    /**
     * Only PAUSED and FAILED transfers are requeued; queued, running and finished ones are left
     * alone. The failed mark and the stopped flag are cleared before the state becomes QUEUED, and
     * resumeOperation then decides when it actually runs.
     */
    private fun resume(fileTransfer: FileTransfer) {
        Log.p(TAG, "#ft #resuming $fileTransfer")
        when (fileTransfer.state) {
            FileTransferState.PAUSED, FileTransferState.FAILED -> {
                changeMessageFailedStateIfUpload(fileTransfer, false)
                changeTransferStoppedState(fileTransfer, false)
                fileTransfer.state = FileTransferState.QUEUED
                fileTransfer.resetFails()
                notifyTransferUpdate(fileTransfer)
                handleTransfersChanged()
                resumeOperation(fileTransfer.isUpload)
            }
            else -> {}
        }
    }

    override fun start(fileMessage: FileBasedMessage, automatic: Boolean) {
        // An automatic start skips messages whose flags say they were stopped. This check runs
        // before waitForInit, so the skip costs no wait.
        if (automatic && fileMessage.flags.stopped) return
        waitForInit()
        val transferId = getFileTransferId(fileMessage)
        var fileTransfer = activeTransfers[transferId]
        if (fileTransfer == null) {
            // With no active transfer, a message already on the server is downloaded and one not
            // yet sent is uploaded again from its stored link.
            if (fileMessage.isSent) download(fileMessage) else resumeUpload(fileMessage)
            return
        }
        // A transfer the user stopped, or one marked stopped by handleTransferFailure, is resumed
        // only by an explicit start.
        if (automatic && fileTransfer.stoppedManually) return
        resume(fileTransfer)
    }

    override fun start(callMessage: CallMessage, link: String) {
        val transferId = getFileTransferId(callMessage)
        if (transferId == null) return
        this.waitForInit()
        var fileTransfer = activeTransfers[transferId]
        if (fileTransfer == null) {
            download(callMessage, link)
            return
        }
        this.resume(fileTransfer)
    }

    /**
     * Rebuilds an upload for an outgoing message that is not in progress, for example after a
     * restart. A link with a non-empty domain marks a forwarded file, and such messages are
     * skipped. The new transfer is not put into activeTransfers here; ResumeUploadAsync does the
     * remaining work on the executor.
     */
    private fun resumeUpload(message: FileBasedMessage) {
        if (!message.isSent) {
            val transferId = getFileTransferId(message)
            val fileTransfer = activeTransfers[transferId]
            if (fileTransfer != null) return

            val forwardDomain = message.data.url.domain
            if (!forwardDomain.isNullOrEmpty()) {
                Log.i(TAG, "#ft #upload skip forwarded file")
                return
            }

            val sourceUri = message.data.url.path
            Log.p(TAG, "#ft #upload added outmsg - ${message.chatId}, ${message.localId} - $sourceUri")
            val info = UploadMessageSpecified.fromMessage(message)
            val transfer = FileTransfer.fromMessage(getFileTransferId(message), message, info, true)
            transfer.state = FileTransferState.QUEUED
            transfer.resetFails()
            changeTransferStoppedState(transfer, false)
            async(queue, ResumeUploadAsync(sourceUri, transfer, this, message))
        }
    }

    override fun start(callRecordMessage: CallRecordMessage, link: String) {
        val transferId = getFileTransferId(callRecordMessage)
        if (transferId == null) return
        waitForInit()
        var fileTransfer = activeTransfers[transferId]
        if (fileTransfer == null) {
            download(callRecordMessage, link)
            return
        }
        resume(fileTransfer)
    }

    /**
     * Like pause, but the transfer is removed from activeTransfers and from both queues. For an
     * upload, the cached copy at localPath is deleted too. The final notification reports PAUSED.
     * Callers that cancel many transfers can pass resumePendingTransfers as false so the scheduler
     * is not started after each one.
     */
    private fun cancel(fileTransfer: FileTransfer, resumePendingTransfers: Boolean = true) {
        fileTransfer.state = FileTransferState.PAUSED
        val op = fileTransfer.operationRequest
        if (op != null) {
            val api = if (fileTransfer.isUriRemote) remoteFileServer else apiFileServer
            api.removeObsoleteActionsByEndpoint(op)
            try {
                (op as? FileServerApi.DownloadFile)?.stream?.abort()
            } catch (e: Throwable) {
                Log.e(this::class.getNameTag(), e)
            }
        }
        fileTransfer.uploadStream?.close()
        fileTransfer.uploadStream = null
        if (fileTransfer.isUpload) File(fileTransfer.localPath).delete()
        activeTransfers.remove(fileTransfer.transferId)
        activeUploadsQueue.remove(fileTransfer)
        activeDownloadsQueue.remove(fileTransfer)
        notifyTransferUpdate(fileTransfer)
        handleTransfersChanged()
        if (resumePendingTransfers) resumeOperation(fileTransfer.isUpload)
    }

    fun cancelTransfer(file: File, resumePendingTransfers: Boolean) {
        val path = file.path
        // Matches the path against every active transfer with isFileOfFileTransfer and cancels
        // only the first hit. If nothing matches, nothing happens.
        val fileTransfer = activeTransfers.values.firstOrNull { path.isFileOfFileTransfer(it) } ?: return
        cancel(fileTransfer, resumePendingTransfers)
    }

    fun resumeOperations() {
        // Uploads are scheduled first, then downloads; each call submits its own
        // ResumeOperationAsync task to the executor.
        resumeOperation(true)
        resumeOperation(false)
    }

    override fun remove(chatId: String, sid: Long?, localId: String?) {
        waitForInit()
        // A message can be known by both ids, so both keys are checked, and each transfer found is
        // cancelled with a restart of its queue.
        if (sid != null) {
            activeTransfers[fileTransferIdFromSid(sid)]?.let { cancel(it) }
        }
        if (localId != null) {
            activeTransfers[fileTransferIdFromLocalId(localId)]?.let { cancel(it) }
        }
    }

    override fun removeAll(chatId: String) {
        waitForInit()
        // Iterates over a copy, because cancel removes entries from activeTransfers; changing the
        // live map while iterating over it would throw a ConcurrentModificationException.
        for (transfer in activeTransfers.values.toList())
            if (transfer.chatId == chatId)
                cancel(transfer)
    }

    override fun removeAll(chatId: String, kindFilter: MsgKind?, fromSid: Long, toSid: Long) {
        waitForInit()
        // A copy is used here for the same reason, since cancel changes the map during the loop.
        for (transfer in activeTransfers.values.toList()) {
            val sid = transfer.msgId
            // The id range is inclusive at both ends. Transfers without a server id are never
            // removed here. Downloads carry no message kind, so a kind filter still cancels them.
            if (sid != null && transfer.chatId == chatId && fromSid <= sid && sid <= toSid &&
                (kindFilter == null || transfer.messageSpecified?.messageKind.let { it == null || it == kindFilter })) cancel(transfer)
        }
    }

    /**
     * Called once the server has assigned an id to an outgoing message. Only uploads react: the
     * transfer leaves activeTransfers and the upload queue, the queues are saved, and
     * MarkMessageSentTask continues on the executor with the new server id. No queue restart
     * follows here.
     */
    override fun markMessageSent(chatId: String, localId: String, sid: Long) {
        waitForInit()
        val transferId = fileTransferIdFromLocalId(localId)
        val fileTransfer = activeTransfers.get(transferId) ?: return
        if (!fileTransfer.isUpload) return
        Log.p(TAG, "#ft #marksent $sid/$localId - $fileTransfer")
        this.activeTransfers.remove(transferId)
        activeUploadsQueue.remove(fileTransfer)
        handleTransfersChanged()
        async(queue, MarkMessageSentTask(sid, fileTransfer, localId, this))
    }

    override fun makePublicUri(fileMessage: FileBasedMessage) {
        val uri = fileMessage.data.url.toUri()
        // A remote file already has a public uri, so listeners get it straight back. Local files
        // need a MakePublicLink request, and its result arrives through
        // apiEventListener.onMakePublicLinkCompleted.
        if (fileMessage.data.isRemote) {
            Log.d(TAG, "#ft make public [isRemote=true] - $uri -> $uri")
            notifier.onMakePublicLinkCompleted(uri, null)
        } else {
            val action = FileServerApi.MakePublicLink(uri)
            apiFileServer.enqueueAction(action)
        }
    }

    fun saveToGallery(message: FileBasedMessage): Boolean {
        // Going through statusForFileAttachment may block on initialization and may create a
        // temporary status entry.
        val transfer = statusForFileAttachment(message)
        // An upload always has its file in the cache, while a download counts only once it is
        // DONE. With no path, nothing is saved and false is returned.
        val filePath = if (transfer.isUpload || transfer.state == FileTransferState.DONE)
            transfer.cachedPathName
        else
            null

        if (filePath == null) {
            return false
        }
        var fileNameHint: String? = null
        // The name hint is "n" plus the server id, otherwise "o" plus the local id; server id 42
        // gives "n42".
        if (message.sid != null)
            fileNameHint = "n${message.sid}"
        else if (message.localId != null) {
            fileNameHint = "o${message.localId}"
        }

        // Images, videos and voice messages go to the public pictures, movies and music folders;
        // every other file goes to downloads.
        val directory = when (message) {
            is ImageMessage -> Environment.DIRECTORY_PICTURES
            is VideoMessage -> Environment.DIRECTORY_MOVIES
            is VoiceMessage -> Environment.DIRECTORY_MUSIC
            else -> Environment.DIRECTORY_DOWNLOADS
        }

        return saveToGallery(File(filePath), fileNameHint ?: File(filePath).name, directory)
    }

    /**
     * Marks every transfer FAILED, stops its request and stream, and notifies its listeners one by
     * one. Then all maps, queues and both API queues are emptied. Unlike cancel, no files are
     * deleted and no queue is restarted.
     */
    override fun eraseAll() {
        waitForInit()
        for (fileTransfer in activeTransfers.values) {
            fileTransfer.state = FileTransferState.FAILED
            val op = fileTransfer.operationRequest
            if (op != null) {
                val api = if (fileTransfer.isUriRemote) remoteFileServer else apiFileServer
                api.removeObsoleteActionsByEndpoint(op)
                try {
                    (op as? FileServerApi.DownloadFile)?.stream?.abort()
                } catch (e: Throwable) {
                    Log.e(this::class.getNameTag(), e)
                }
            }
            fileTransfer.uploadStream?.close()
            fileTransfer.uploadStream = null
            notifyTransferUpdate(fileTransfer)
        }
        activeTransfers.clear()
        activeUploadsQueue.clear()
        activeDownloadsQueue.clear()
        apiFileServer.eraseAll()
        remoteFileServer.eraseAll()
        // With nothing active left, this saves empty queues and hides the foreground notification.
        handleTransfersChanged()
    }

    override fun measureCacheStats() {
        // cleanupService runs on a dispatcher built from the same single-thread executor, so
        // measuring never overlaps with transfer work queued there.
        cleanupService.measureStats {
            notifier.onCachedStats(it)
        }
    }

    override fun cleanupCacheByType(types: List<FileTransfer.CacheType>) {
        // After a cleanup, the stats are measured again, so listeners receive fresh numbers as
        // well as the cleaned-up event.
        cleanupService.cleanupByType(types) {
            measureCacheStats()
            notifier.onCachedCleanedUp()
        }
    }

    override fun cleanupCacheByLimit() {
        val cacheLimit = settings.appSettings.attachments.cacheLimit
        // A negative limit, such as -1, turns cleanup by limit off.
        if (cacheLimit < 0)
            return
        cleanupService.cleanupByLimit(cacheLimit) {
            measureCacheStats()
            notifier.onCachedCleanedUp()
        }
    }

    override fun onConnectivityStateChanged(connected: Boolean) {
        // Only a reconnect matters here; losing the connection leaves transfers as they are, and
        // their requests fail on their own.
        if (!connected) return
        waitForInit()
        // Both queues restart 500 ms after the connection returns, downloads first.
        handler.postDelayed({
            resumeOperation(false)
            resumeOperation(true)
        }, 500L)
    }

    internal fun resumeOperation(upload: Boolean) {
        // The copy is taken on the calling thread, so the executor task works on a fixed list even
        // if the queue changes in the meantime.
        val transfers = (if (upload) this.activeUploadsQueue else this.activeDownloadsQueue).toList()
        async(queue, ResumeOperationAsync(transfers, this, upload))
    }

    /**
     * Each upload chunk is prepared on the executor, after any work already queued there.
     */
    internal fun performUploadAsync(fileTransfer: FileTransfer) {
        async(queue) { performUpload(fileTransfer) }
    }

    private fun performUpload(fileTransfer: FileTransfer) {
        // Once every byte has been confirmed, the next step depends on uploadFileId. If the server
        // returned a file id, the preview is uploaded next; if not, the transfer just waits for
        // the server's reply. A totalSizeBytes of 0 skips this branch.
        if (fileTransfer.totalSizeBytes != 0L && fileTransfer.uploadProgressBytes >= fileTransfer.totalSizeBytes) {
            if (fileTransfer.uploadFileId != null) {
                var stream: InputStream? = null
                // The preview stream comes from the message details. If there is none, it stays
                // null and uploadPreview fails the transfer with "No Preview".
                fileTransfer.messageSpecified?.let { stream = it.previewStream(context, fileTransfer.uri) }
                uploadPreview(fileTransfer, stream)
            } else {
                Log.e(TAG, "#ft #upload already $fileTransfer")
                fileTransfer.waitingForServerResponse = true
            }
            return
        }

        // The file is opened once and kept open between chunks, skipping to the confirmed offset.
        // Each later chunk reads straight on from where the previous one stopped, without
        // reopening the file.
        if (fileTransfer.uploadStream == null) {
            val filepath = fileTransfer.localPath
            val file = File(filepath)
            try {
                fileTransfer.uploadStream = FileInputStream(file)
            } catch (e: Exception) {
                return handleTransferFailure(fileTransfer, e)
            }
            fileTransfer.uploadStream?.skip(fileTransfer.uploadProgressBytes)
        }

        val localId = fileTransfer.localId
        // The server parameters need a local id, so without one the transfer fails instead of
        // sending a chunk.
        if (localId == null) {
            Log.e(TAG, "#ft #upload #fail no local id - $fileTransfer")
            return handleTransferFailure(fileTransfer, Error("Invalid LOCALID"))
        }
        // The first chunk is a 16 KiB probe. Later chunks are 64 KiB on a slow connection and 512
        // KiB otherwise.
        val chunkMaxSize = when {
            fileTransfer.uploadProgressBytes == 0L -> UPLOAD_PROBE_CHUNK_SIZE
            else -> getUploadChunkSize()
        }

        val chunkStart = fileTransfer.uploadProgressBytes

        // Example: a 100000 byte file at offset 0 sends bytes 0 to 16384. The next chunk on a fast
        // link is min(524288, 83616) = 83616 bytes, which ends exactly at 100000.
        val chunkSize = min(chunkMaxSize, fileTransfer.totalSizeBytes - chunkStart)
        val chunkEnd = chunkStart + chunkSize


        // Wraps the shared file stream so that this request reads at most chunkSize bytes, with
        // throttled progress going to UploadProgressCallback.
        val progressStream = ProgressInputStream(
            fileTransfer.uploadStream!!,
            chunkSize,
            false
        )
            .withProgress(PROGRESS_THROTTLE_INTERVAL, UploadProgressCallback(fileTransfer, this))
        val extraParams = mutableMapOf(
            "toAccount" to JsonPrimitive(fileTransfer.chatId),
            "localId" to JsonPrimitive(fileTransfer.localId),
        )
        // Fax uploads carry no "type" parameter. Every other upload sends its message kind, or
        // FILE when the transfer has no message details.
        if (fileTransfer.messageSpecified?.messageKind != MsgKind.FAX) {
            val kind = fileTransfer.messageSpecified?.messageKind ?: MsgKind.FILE
            extraParams.put("type", JsonPrimitive(kind.value))
        }
        fileTransfer.messageSpecified?.putParams(fileTransfer, extraParams)
        val fileName = fileTransfer.fileName

        // A host taken from an earlier X-Target-Host header wins over the default file server.
        val host = fileTransfer.uploadHost ?: serverApi.URI_FILES_BASE
        Log.d(
            TAG,
            "#ft #upload[${fileTransfer.localId}] chunk - $chunkStart..$chunkEnd @ ${fileTransfer.totalSizeBytes}"
        )
        val action = FileServerApi.UploadFile(
            fileName,
            localId,
            extraParams,
            chunkStart,
            chunkSize,
            fileTransfer.totalSizeBytes,
            progressStream,
            host
        ) { resp, error ->
            handleUploadResponse(fileTransfer, resp, error)
        }
        apiFileServer.enqueueAction(action)
        // The request is stored, so that pause, cancel and eraseAll can find it and remove it from
        // the API queue.
        fileTransfer.operationRequest = action
    }

    /**
     * Decides what follows a chunk: the next chunk, completion or failure. Success needs no error,
     * a non-empty body and a 2xx status, so a 200 with an empty body takes the failure path.
     */
    private fun handleUploadResponse(
        fileTransfer: FileTransfer,
        resp: HttpResponse?,
        error: Throwable?
    ) {
        var result = resp?.body ?: ""
        if (resp != null && error == null && result.isNotEmpty() && resp.statusCode in 200..299) {
            // A transfer paused or cancelled while its chunk was in flight is no longer
            // IN_PROGRESS, so the response is ignored and no further chunk is sent.
            if (fileTransfer.state != FileTransferState.IN_PROGRESS) return
            fileTransfer.resetFails()
            fileTransfer.operationRequest = null
            // The progress reached during this chunk becomes the confirmed offset, and the next
            // chunk starts from there.
            fileTransfer.uploadProgressBytes = fileTransfer.progressBytes

            val remaining = fileTransfer.totalSizeBytes - fileTransfer.uploadProgressBytes
            // A negative remainder means more bytes were sent than the file size, and the transfer
            // is failed.
            if (remaining < 0) {
                Log.e(
                    TAG,
                    "#ft #upload[${fileTransfer.localId}] chunk done too much - ${fileTransfer.uploadProgressBytes}/${fileTransfer.totalSizeBytes}"
                )
                return handleTransferFailure(fileTransfer, Error("TRANSFERRED MORE THAN EXPECTED"))
            }
            when (resp.statusCode) {
                // A 201 means the chunk was stored and more is expected. Any Range header is
                // passed to adjustUploadRanges, and the code below sends the next chunk.
                201 -> {
                    val range = resp.headers.get("Range")
                    Log.d(
                        TAG,
                        "#ft #upload[${fileTransfer.localId}] chunk done - ${fileTransfer.uploadProgressBytes}/${fileTransfer.totalSizeBytes} - range: $range"
                    )
                    if (range != null) adjustUploadRanges(fileTransfer, range)
                }

                // A 200 means the whole file was accepted. finishUpload runs on the main thread
                // 300 ms later, and returning here skips the host update and the next chunk below.
                200 -> {
                    Log.d(
                        TAG,
                        "#ft #upload[${fileTransfer.localId}] all done - ${fileTransfer.uploadProgressBytes}/${fileTransfer.totalSizeBytes}"
                    )
                    handler.postDelayed({
                        finishUpload(fileTransfer, result)
                    }, PROGRESS_COMPLETION_DELAY)
                    return
                }
            }
            // The server may point later chunks at another host. The header value gets an https
            // scheme, and it is stored only when it differs from the current host.
            val updatedHost = resp.headers.get("X-Target-Host")
                ?.let { "https://$it" }
                ?.takeIf { it != fileTransfer.uploadHost }
            if (updatedHost != null) {
                fileTransfer.uploadHost = updatedHost
                Log.d(
                    TAG,
                    "#ft #upload[${fileTransfer.localId}] host changed - ${fileTransfer.uploadHost}"
                )
            }
            // The queues are saved after the offset has moved, and the next chunk goes onto the
            // executor.
            saveTransfers()
            performUploadAsync(fileTransfer)
        } else {
            try {
                // A transport error is rethrown, so it reaches the same catch as an error reported
                // in the body.
                if (error != null) throw error

                val root = apiFileServer.serializer.deserialize(result)
                // The error code comes from "code", then from "statusCode", and is 0 when neither
                // holds an integer.
                val code =
                    root.jsonObject["code"]?.jsonPrimitive?.intOrNull ?: (root.jsonObject["statusCode"]?.jsonPrimitive?.intOrNull
                        ?: 0)
                // The description comes from "desc", then from "status". JSON null counts as
                // missing, primitives give their text, and other values their JSON text. When both
                // are missing, the HTTP status message is used.
                val desc =
                    root.jsonObject["desc"]?.let { if (it is JsonNull) null else (if (it is kotlinx.serialization.json.JsonPrimitive) it.content else it.toString()) }
                        ?: root.jsonObject["status"]?.let { if (it is JsonNull) null else (if (it is kotlinx.serialization.json.JsonPrimitive) it.content else it.toString()) }
                apiFileServer.errors.check(resp?.statusCode ?: -1, result, code, desc ?: resp?.statusMessage)
            } catch (e: Throwable) {
                Log.e(
                    TAG,
                    "#ft #upload[${fileTransfer.localId}] chunk failed - ${e.message} - $result"
                )
                // Clearing the request before the failure handling means a later pause or cancel
                // has nothing left to remove for it.
                fileTransfer.operationRequest = null
                return handleTransferFailure(fileTransfer, e)
            }
        }
    }

    internal fun performDownloadAsync(fileTransfer: FileTransfer) {
        async(queue) { performDownload(fileTransfer) }
    }

    /**
     * Resumes into a temp file opened for appending, with the file's current length as the request
     * offset. For example, 3000 bytes already on disk out of 10000 means the request starts at
     * 3000. Errors outside the stream-opening step are only logged and leave the transfer's state
     * unchanged.
     */
    private fun performDownload(fileTransfer: FileTransfer) {
        try {
            val file = File(fileTransfer.tempFilePath)
            file.parentFile?.mkdirs()
            var stream: OutputStream? = null
            stream = try {
                FileOutputStream(file, true)
            } catch (e: Exception) {
                return handleTransferFailure(fileTransfer, e)
            }
            val offset = file.length()
            // A temp file that is already complete needs no request and goes straight to
            // finishDownload. A total of 0 never counts as complete here.
            if (offset == fileTransfer.totalSizeBytes && fileTransfer.totalSizeBytes > 0) {
                Log.d(
                    TAG,
                    "#ft #download already finished ${offset} / ${fileTransfer.totalSizeBytes}"
                )
                stream?.close()
                handler.post {
                    finishDownload(fileTransfer)
                }
                return
            }
            // Progress updates are reported with the starting offset, so they cover the bytes
            // already on disk as well.
            val progressStream = ProgressOutputStream(stream, false)
                .withProgress(
                    PROGRESS_THROTTLE_INTERVAL,
                    DownloadProgressCallback(fileTransfer, offset, this)
                )

            val api = if (fileTransfer.isUriRemote) remoteFileServer else apiFileServer
            val action = FileServerApi.DownloadFile(
                fileTransfer.uri,
                offset,
                progressStream,
                DownloadResultHandler(fileTransfer, stream, file, this),
            )
            api.enqueueAction(action)
            // The request is stored, so pause and cancel can remove it or abort its stream.
            fileTransfer.operationRequest = action
        } catch (e: Throwable) {
            Log.e(TAG, "#ft #download #failure - ${e.message}, $e")
        }
    }

    /**
     * Runs on the main thread after the final chunk. The message details handle the server's
     * response body through onUploadFinished. The transfer is not removed here; markMessageSent
     * removes it once the message has a server id.
     */
    private fun finishUpload(fileTransfer: FileTransfer, result: String) {
        fileTransfer.uploadStream?.close()
        fileTransfer.uploadStream = null
        fileTransfer.messageSpecified?.onUploadFinished(this, fileTransfer, result)
        notifyTransferUpdate(fileTransfer)
        Log.p(TAG, "#ft #upload finished $fileTransfer")
        // The next queued upload can start now, and the cache is trimmed to its size limit.
        resumeOperation(true)
        cleanupCacheByLimit()
    }

    internal fun finishPreviewUpload(fileTransfer: FileTransfer) {
        Log.p(TAG, "#ft #upload preview finished $fileTransfer")
        // Clearing uploadFileId makes performUpload treat the transfer as waiting for the server
        // instead of uploading the preview again.
        fileTransfer.uploadFileId = null
        fileTransfer.waitingForServerResponse = true
        notifyTransferUpdate(fileTransfer)
        resumeOperation(true)
    }

    /**
     * Moves the temp file to its final path and marks the download DONE, or FAILED when the rename
     * fails. The transfer then leaves the active set for temporaryTransfers, so status lookups
     * still find it.
     */
    internal fun finishDownload(fileTransfer: FileTransfer) {
        val success = File(fileTransfer.tempFilePath).renameTo(File(fileTransfer.localPath))
        fileTransfer.state =
            if (success) FileTransferState.DONE
            else FileTransferState.FAILED
        // Progress is set to the full size, so listeners see 100 percent; a negative size becomes
        // 0.
        fileTransfer.progressBytes = fileTransfer.totalSizeBytes.coerceAtLeast(0)
        activeDownloadsQueue.remove(fileTransfer)
        activeTransfers.remove(fileTransfer.transferId)
        temporaryTransfers.put(fileTransfer.transferId, fileTransfer)
        Log.p(TAG, "#ft #download finished $fileTransfer")
        notifyTransferUpdate(fileTransfer)
        handleTransfersChanged()
        resumeOperation(false)
        cleanupCacheByLimit()
    }

    /**
     * Logs the failure at once and does the rest on the main thread. The transfer stays in
     * activeTransfers and in its queue. Only unsent uploads are marked failed in history.
     */
    internal fun handleTransferFailure(fileTransfer: FileTransfer, error: Throwable?) {
        Log.e(TAG, "#ft #failure -- ${fileTransfer.transferId} -- ${error?.message}")
        handler.post {
            fileTransfer.uploadStream?.close()
            fileTransfer.uploadStream = null
            // a paused transfer stays paused on cancellation and on errors of other kinds
            val keepState = fileTransfer.state == FileTransferState.PAUSED
                    && (error is NetworkException.Cancelled
                    || !(error is UnrecoverableException || error is SystemException
                    || error is IllegalStateException || error is Error || error is IOException))
            if (!keepState) {
                fileTransfer.state = FileTransferState.FAILED
                fileTransfer.error = error
                // Setting stoppedManually keeps automatic starts from retrying a failed transfer;
                // only an explicit start resumes it. For example, a paused transfer that fails
                // with an IOException becomes FAILED, while a Cancelled error leaves it PAUSED.
                fileTransfer.stoppedManually = true
            }
            notifyTransferUpdate(fileTransfer)
            handleTransfersChanged()
            changeMessageFailedStateIfUpload(fileTransfer, true)
            // The failed transfer no longer holds a slot, so the next transfer in the same
            // direction may start.
            resumeOperation(fileTransfer.isUpload)
        }
    }

    /**
     * Counts one more failure and records when it happened, using elapsedRealtime. A transfer that
     * canBeStarted allows goes straight to its next request; any other is requeued and left to the
     * scheduler.
     */
    private fun scheduleForResume(fileTransfer: FileTransfer) {
        var canBeStarted = fileTransfer.canBeStarted
        fileTransfer.failsCount += 1
        fileTransfer.failsLastTimestamp = SystemClock.elapsedRealtime()
        if (canBeStarted) {
            if (fileTransfer.isUpload) {
                performUploadAsync(fileTransfer)
            } else {
                performDownloadAsync(fileTransfer)
            }
        } else {
            fileTransfer.state = FileTransferState.QUEUED
            notifyTransferUpdate(fileTransfer)
            resumeOperation(fileTransfer.isUpload)
        }
    }

    /**
     * An upload counts as finished only when its file has the expected size and every byte has
     * been confirmed. A download counts when its file matches the size, or, with the size unknown
     * (0), when it is not empty. For example, total 1000 with 999 bytes on disk is not finished.
     */
    private fun isFileFinished(transfer: FileTransfer, file: File): Boolean =
        if (transfer.isUpload)
            file.exists() && file.length() == transfer.totalSizeBytes && transfer.uploadProgressBytes >= transfer.totalSizeBytes
        else file.exists() && (file.length() == transfer.totalSizeBytes || (transfer.totalSizeBytes == 0L && file.exists() && file.length() > 0))


    /**
     * Uploads always start PAUSED, so they need a start call to run. Downloads become DONE only
     * when their file is complete on disk. The notification is refreshed without saving the
     * queues.
     */
    private fun initFileStatus(fileTransfer: FileTransfer) {
        if (fileTransfer.isUpload) {
            fileTransfer.state = FileTransferState.PAUSED
        } else {
            fileTransfer.state = if (isFileFinished(fileTransfer, File(fileTransfer.localPath)))
                FileTransferState.DONE
            else
                FileTransferState.PAUSED
        }
        Log.p(TAG, "#ft #initFileStatus - $fileTransfer")
        handleTransfersChanged(false)
    }


    internal fun changeMessageFailedStateIfUpload(transfer: FileTransfer, failed: Boolean) {
        // Only an outgoing message that has a local id and no server id yet can be marked failed.
        if (transfer.isUpload && transfer.localId != null && transfer.msgId == null) {
            historyStorage.markMessageFailed(transfer.chatId, transfer.localId, failed)
        }
    }

    /**
     * Keeps the in-memory stoppedManually flag and the message's history flag in step; bit 256 is
     * set when stopped and cleared otherwise, identified by both ids.
     */
    private fun changeTransferStoppedState(transfer: FileTransfer, stopped: Boolean) {
        transfer.stoppedManually = stopped
        historyStorage.updateMessageFlag(
            transfer.chatId,
            transfer.msgId,
            transfer.localId,
            256,
            if (stopped) 256 else 0
        )
    }

    /**
     * Holds up to 30 transfers that were only looked up for status, or whose download finished.
     * The least recently used entry is dropped first, and none of them are saved.
     */
    internal val temporaryTransfers = LruCache<String, FileTransfer>(30)

    /**
     * Only the two queues are saved, not activeTransfers. A transfer that is active but in neither
     * queue is therefore not restored after a restart.
     */
    internal fun saveTransfers() {
        logState()
        val state = FileTransferStorage.TransfersState(activeDownloadsQueue.toList(), activeUploadsQueue.toList())
        storage.saveTransfers(state)
    }

    /**
     * Released once by restoreTransfers, after success or failure alike. Until then waitForInit
     * blocks its caller; when the latch is null, callers do not wait at all.
     */
    internal var initSync: CountDownLatch? = CountDownLatch(1)

    /**
     * Maps transfer id to every transfer in flight, including uploads that doUpload added before
     * they reach activeUploadsQueue.
     */
    internal val activeTransfers = mutableMapOf<String, FileTransfer>()
    private val activeDownloadsQueue = mutableListOf<FileTransfer>()
    internal val activeUploadsQueue = mutableListOf<FileTransfer>()

    /**
     * Loads the saved queues on the executor and replaces the in-memory state with them. When
     * nothing was saved, the current state is kept and the result is empty. A download whose temp
     * file cannot be written, for example because it is gone, is dropped.
     */
    private fun restoreTransfers() {
        Log.d(TAG, "#restoreTransfers start")
        async(queue) {
            val result = try {
                val state = storage.getTransfers()
                if (state != null) {
                    activeTransfers.clear()
                    activeUploadsQueue.clear()
                    activeDownloadsQueue.clear()
                    state.activeUploads.forEach { transfer ->
                        activeTransfers.put(transfer.transferId, transfer)
                        activeUploadsQueue.add(transfer)
                    }
                    state.activeDownloads.forEach { transfer ->
                        if (!File(transfer.tempFilePath).canWrite()) return@forEach
                        activeTransfers.put(transfer.transferId, transfer)
                        activeDownloadsQueue.add(transfer)
                    }
                    // Each restored transfer gets its state from disk: uploads become PAUSED, and
                    // downloads become DONE or PAUSED. The list is handed to
                    // RestoreTransfersCallback on the UI thread.
                    activeTransfers.values.toList().also { transfers ->
                        transfers.forEach { transfer ->
                            initFileStatus(transfer)
                        }
                    }
                } else {
                    emptyList()
                }
            } catch (e: Throwable) {
                Log.e(TAG, "#restoreTransfers: ${e.message}", e)
                listOf()
            }
            // Counting down before the UI callback lets callers blocked in waitForInit continue as
            // soon as the data is loaded.
            initSync?.countDown()
            Log.d(TAG, "#restoreTransfers countDown")
            uiThread(RestoreTransfersCallback(this@FileTransferServiceImpl, result))
        }
    }

    /**
     * The remote file server reports session, authorization and public-link events here, and all
     * of them are ignored. Every endpoint is allowed to run.
     */
    inner class RemoteEventListener : FileServerApi.EventListener {
        override fun onSessionExpired() {

        }

        override fun onNonAuthorized() {

        }

        override fun onMakePublicLinkCompleted(publicUri: String?, error: Throwable?) {

        }

        override fun onCanRunEndpoint(endpoint: QueueEndpoint): Boolean {
            return true
        }
    }
    private val remoteEventListener = RemoteEventListener()

    /**
     * Sums size and progress over all QUEUED or IN_PROGRESS transfers, uploads and downloads
     * alike, and drives the foreground notification from the result. Progress is capped at each
     * size. For example, 500 of 1000 plus 3500 of 3000 gives 3500 of 4000, which is 87 percent.
     */
    internal fun handleTransfersChanged(saveTransfers: Boolean = true) {
        if (saveTransfers) {
            this.saveTransfers()
        }
        var activeChatId: String = ""
        var totalDownloads = 0L
        var progressDownloads = 0L
        activeTransfers.values.forEach { fileTransfer ->
            if (fileTransfer.state != FileTransferState.QUEUED && fileTransfer.state != FileTransferState.IN_PROGRESS) return@forEach
            // The notification is tied to the chat of the first counted transfer.
            if (activeChatId.isEmpty()) activeChatId = fileTransfer.chatId
            val totalSize = fileTransfer.totalSizeBytes.coerceAtLeast(0)
            totalDownloads += totalSize
            progressDownloads += totalSize.coerceAtMost(fileTransfer.progressBytes)
        }
        if (progressDownloads != totalDownloads) {
            // While work is incomplete, a report is skipped when its total matches the last report
            // and less than 1000 ms have passed. Saving has already happened by then.
            if (lastUpdateTransferState == totalDownloads && SystemClock.elapsedRealtime() - lastUpdateTransferStatus < 1000) {
                Log.d(
                    TAG,
                    "#ft all active state - $progressDownloads of $totalDownloads ignored"
                )
                return
            }
        }

        val progressPercent =
            if (totalDownloads > 0) (100 * progressDownloads / totalDownloads).toInt() else 0

        Log.d(TAG, "#ft all active state - $progressDownloads of $totalDownloads")
        lastUpdateTransferStatus = SystemClock.elapsedRealtime()
        lastUpdateTransferState = totalDownloads
        // The notification stays while any counted bytes are outstanding. It is hidden when
        // everything is done or nothing is active.
        if (totalDownloads > 0 && progressDownloads != totalDownloads) {
            val title = context.getString(R.string.action_attachments)
            FilesForegroundService.show(title = title, firstChatId = activeChatId, totalProgress = progressPercent)
        } else {
            FilesForegroundService.hide("")
        }
    }

    /**
     * The aggregate notification is updated right away. The listener snapshot is built only when
     * the posted block runs, so it shows the transfer's state at that moment.
     */
    internal fun notifyTransferUpdate(fileTransfer: FileTransfer) {
        handleTransfersChanged(false)
        handler.post {
            notifier.onFileTransferUpdate(
                fileTransfer.chatId,
                fileTransfer.msgId,
                fileTransfer.localId,
                fileTransfer.toFileTransferInfo()
            )
        }
    }

    private var sessionDelegate: EllevioApiHttpQueue.SessionListener? = null
    /**
     * Downloads may run two at a time on a normal connection. Uploads, and downloads on a slow
     * connection, run one at a time.
     */
    internal fun getMaxConcurrentTransfers(isUpload: Boolean) = if (!isUpload && !connectivityMonitor.isConnectedSlow()) 2 else 1

    /**
     * Chunks are 0x10000 = 65536 bytes on a slow connection and 0x80000 = 524288 bytes otherwise.
     */
    private fun getUploadChunkSize() = if (connectivityMonitor.isConnectedSlow()) 0x10000L else 0x80000L

    /**
     * Blocks the calling thread until restoreTransfers releases the latch, and times the wait with
     * the profiler.
     */
    private fun waitForInit() {
        val s = initSync ?: return
        val tag = TAG
        startProfiler("${tag}.init")
        s.await()
        stopProfiler("${tag}.init")
    }

    /**
     * The main file server's session and authorization events go to sessionDelegate when one is
     * set. Public-link results go to the registered listeners.
     */
    private val apiEventListener = object : FileServerApi.EventListener {
        override fun onSessionExpired() {
            sessionDelegate?.onSessionExpired()
        }

        override fun onNonAuthorized() {
            sessionDelegate?.onNonAuthorized()
        }

        override fun onMakePublicLinkCompleted(publicUri: String?, error: Throwable?) {
            notifier.onMakePublicLinkCompleted(publicUri, error)
        }

        override fun onCanRunEndpoint(endpoint: QueueEndpoint): Boolean {
            return true
        }
    }
    /**
     * Requests with the account's credentials; local uploads and downloads of non-remote files go
     * through it.
     */
    val apiFileServer = FileServerApi(apiEventListener, context, authStorage, authStorage.ellevioCredentials)
    /**
     * Runs with empty credentials, for remote file uris and for remote preview or meta uploads.
     */
    private val remoteFileServer = FileServerApi(remoteEventListener, context, authStorage, AuthStorage.emptyCredentials)
    private val storage = FileTransferStorage(context, apiFileServer.serializer)
    /**
     * All async(queue) work runs on this one thread in the order it was submitted, so chunk
     * preparation, restore and scheduling never overlap.
     */
    private val queue = Executors.newSingleThreadExecutor()
    internal val handler = Handler(Looper.getMainLooper())

    /**
     * Shares the executor, so cache cleanup runs in turn with transfer work.
     */
    private val cleanupService = StorageCleanupService(this, queue.asCoroutineDispatcher())

    /**
     * Comes after every property declaration. Kotlin runs initializers in textual order, so queue,
     * storage and the maps already exist when restoreTransfers submits its task.
     */
    init {
        connectivityMonitor.addListener(this)
        restoreTransfers()
        cleanupCacheByLimit()
    }

    /**
     * Sends the reply target and comment of an uploaded file under the file id the server gave;
     * the transfer then waits for the server's reply.
     */
    fun uploadFileMeta(transfer: FileTransfer) {
        // With no file id from the server there is nothing to attach the details to, and the call
        // returns without effect.
        val fileid = transfer.uploadFileId ?: return
        // The reply target and the comment are sent as null when the message details are not a
        // FileSpecified.
        val specified = transfer.messageSpecified as? FileSpecified
        val api = if (transfer.isUriRemote) remoteFileServer else apiFileServer
        api.enqueueAction(FileServerApi.AddFileMeta(fileid, specified?.replyToSid, specified?.comment))
        transfer.waitingForServerResponse = true
    }

    /**
     * Sends the preview as a single request for the already uploaded file, linked to it by the
     * server's file id and flagged with isPreview. Each preview request gets a new UUID as its
     * local id. UploadPreviewAction receives the stream, the API and that UUID for the request's
     * outcome.
     */
    fun uploadPreview(
        transfer: FileTransfer,
        previewStream: InputStream?,
    ) {
        val previewUploadData = transfer.uploadFileId
        val host = transfer.uploadHost ?: serverApi.URI_FILES_BASE

        // A missing file id or local id is logged as an assertion and the call returns, leaving
        // the transfer unchanged. A missing preview fails the transfer.
        if (previewUploadData == null || transfer.localId.isNullOrEmpty()) {
            val tag = "assert"
            val message = "#uploadPreview: inconsistent message"
            Log.wtf(tag, "$message\n${getCurrentStackTrace()}")
            return
        } else if (previewStream == null) {
            handleTransferFailure(transfer, Error("No Preview"))
            Log.w(TAG, "#uploadPreview: no preview")
            return
        }
        // The length is read with available() before any byte is read. It serves as both the chunk
        // size and the total size of the preview request.
        val contentLength = previewStream.available().toLong()
        val requestId = randomCleanUUID()

        val extraParams = mutableMapOf(
            "toAccount" to JsonPrimitive(transfer.chatId),
            "localId" to JsonPrimitive(transfer.localId),
            "isPreview" to JsonPrimitive(1),
            "fileid" to JsonPrimitive(previewUploadData),
        )

        val progressStream =
            ProgressInputStream(previewStream, contentLength, false)
                .withProgress(PROGRESS_THROTTLE_INTERVAL, UploadPreviewProgress(contentLength, requestId))

        Log.d(TAG, "#ft #uploadPreview[$requestId] @ $contentLength")

        val api = if (transfer.isUriRemote) remoteFileServer else apiFileServer
        api.enqueueAction(FileServerApi.UploadFile(
            transfer.fileName + ".preview",
            requestId,
            extraParams,
            0L,
            contentLength,
            contentLength,
            progressStream,
            host,
            UploadPreviewAction(previewStream, api, requestId, this, transfer)
        ))
    }

    /**
     * Called only from handleUploadResponse, for 201 responses that carry a Range header; it makes
     * no change to fileTransfer.
     */
    private fun adjustUploadRanges(fileTransfer: FileTransfer, rangesHeader: String) {
    }

}
