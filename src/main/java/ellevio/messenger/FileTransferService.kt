/*
 * Declares the contract for moving attachments of file, call and call-record messages: starting,
 * pausing and removing transfers, reporting their status, uploading several media kinds and
 * managing the local cache. Most operations return nothing, and the Listener callbacks are the
 * only declared route for progress, public links and cache figures. Callers register listeners
 * with addListener and detach them with removeListener.
 */
package ellevio.messenger

import android.net.Uri
import java.io.File
import ellevio.api.EllevioApiHttpQueue
import ellevio.db.FileTransfer

interface FileTransferService {

    /**
     * Every callback has an empty default body, so a listener overrides only the events it cares
     * about.
     */
    interface Listener {
        /**
         * Both ids are nullable, matching the sid/localId pair that remove accepts.
         */
        fun onFileTransferUpdate(chatId: String, msgId: Long?, localId: String?, info: FileTransferInfo) {}
        fun onMakePublicLinkCompleted(publicUri: String?, error: Throwable?) {}
        fun onCachedStats(stats: CachedStats) {}
        fun onCachedCleanedUp() {}
    }

    fun setSessionDelegate(sessionDelegate: EllevioApiHttpQueue.SessionListener)

    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)

    fun start(fileMessage: FileBasedMessage, automatic: Boolean)
    fun start(callMessage: CallMessage, link: String)
    fun start(callRecordMessage: CallRecordMessage, link: String)

    fun pause(fileMessage: FileBasedMessage)
    fun pause(callMessage: CallMessage)
    fun pause(callRecordMessage: CallRecordMessage)

    /**
     * Either id may be null, so a transfer can be named by server id, local id or both.
     */
    fun remove(chatId: String, sid: Long?, localId: String?)
    fun removeAll(chatId: String)
    fun removeAll(chatId: String, kindFilter: MsgKind?, fromSid: Long, toSid: Long)
    /**
     * Pairs a local id with the server-assigned sid for the same chat.
     */
    fun markMessageSent(chatId: String, localId: String, sid: Long)

    /**
     * Non-null for file messages, but the call and call-record variants may return null for a
     * given link.
     */
    fun statusForFileAttachment(fileMessage: FileBasedMessage): FileTransferInfo
    fun statusForFileAttachment(callMessage: CallMessage, link: String): FileTransferInfo?
    fun statusForFileAttachment(callRecordMessage: CallRecordMessage, link: String): FileTransferInfo?

    fun makePublicUri(fileMessage: FileBasedMessage)

    fun getCallRecordFile(callMessage: CallMessage): String?
    fun getCallRecordFile(callRecordMessage: CallRecordMessage): String?

    // Upload methods
    fun upload(
        chatId: String, sourceUri: Uri, filename: String,
        replyTo: Message?, comment: TextMessage.Payload?
    )
    fun uploadImage(
        chatId: String, sourceUri: Uri, filename: String, replyTo: Message?,
        comment: TextMessage.Payload?
    )
    fun uploadVideo(
        chatId: String, sourceUri: Uri, isTemporaryFile: Boolean, replyTo: Message?,
        comment: TextMessage.Payload?
    )
    /**
     * Converts the video first; the callback gets null while converting, then true or false.
     */
    fun uploadVideo(chatId: String, file: File, isTemporaryFile: Boolean, callback: (Boolean?, Float, String?, File) -> Unit)
    fun uploadVoice(
        chatId: String, recordFile: File, duration: Long, replyTo: Message?,
        comment: TextMessage.Payload?
    )
    fun uploadFax(chatId: String, number: String, sourceUri: Uri, filename: String, faxStartTime: Long?)

    /**
     * Maps each cache type to a Long size total, the payload of onCachedStats.
     */
    data class CachedStats(val sizeByType: Map<FileTransfer.CacheType, Long>)

    /**
     * Returns Unit, so results can only reach callers through a listener such as onCachedStats.
     */
    fun measureCacheStats()
    fun cleanupCacheByLimit()
    fun cleanupCacheByType(types: List<FileTransfer.CacheType>)
}
