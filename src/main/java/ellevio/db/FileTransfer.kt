package ellevio.db

import android.os.SystemClock
import java.io.File
import java.io.InputStream
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import ellevio.http.QueueEndpoint
import ellevio.messenger.CallMessage
import ellevio.messenger.CallRecordMessage
import ellevio.messenger.FileBasedMessage
import ellevio.messenger.FileTransferInfo
import ellevio.messenger.FileTransferState
import ellevio.messenger.ImageMessage
import ellevio.messenger.VideoMessage
import ellevio.messenger.VoiceMessage
import ellevio.singletons.Log
import ellevio.singletons.Paths
import ellevio.utils.addPrefixBeforeFilename
import ellevio.utils.addSuffixBeforeExtension
import ellevio.utils.breakInDebug
import ellevio.utils.getCurrentStackTrace
import ellevio.utils.toSafeFilename

/**
 * Fields marked Transient are not serialized and come back with their defaults after restore.
 * waitingForServerResponse and uploadFileId are persisted.
 */
@Serializable
class FileTransfer(
    /** Идентификатор трансфера */
    val transferId: String,

    /** Чат, к которому относится файл */
    val chatId: String,

    /**
     * Id сообщения; `null`, если его ещё нет — тогда сообщение определяется по [localId]
     */
    val msgId: Long?,

    /**
     * Локальный id сообщения; используется, если [msgId] ещё нет
     */
    val localId: String?,

    /** true - выгрузка, false - загрузка */
    val isUpload: Boolean,

    /**
     * Данные сообщения для выгрузки.
     * null - если не нужны
     */
    val messageSpecified: UploadMessageSpecified? = null,

    /** Состояние трансфера */
    var state: FileTransferState = FileTransferState.UNKNOWN,

    /**
     * Идёт подготовка трансфера
     */
    var preparing: Boolean,

    /** Исключение, которое привело к fail-у */
    @kotlinx.serialization.Transient
    var error: Throwable? = null,

    /**
     * Сколько байт уже передано
     */
    var progressBytes: Long = 0,

    //PATHS

    /**
     * Полный путь к файлу в кеше
     */
    var localPath: String,

    //вспомогательная инфа из сообщения

    /** Имя файла, которое нужно показать пользователю */
    val fileName: String,

    /** Источник файла */
    val uri: String,

    /**
     * Файл находится на сервере
     */
    val isUriRemote: Boolean,

    // UPLOAD

    /** Имя папки (НЕ ПОЛНЫЙ ПАФ) для выгрузки; только для выгрузки */
    val uploadTypeFolder: String? = null,

    /** Хост сервера, на котором в данный момент находится транзак загрузки */
    var uploadHost: String? = null,

    /**
     * Сколько байт уже выгружено
     */
    var uploadProgressBytes: Long = 0,

    /**
     * Size in bytes.
     * -1 если размер неизвестен
     */
    var totalSizeBytes: Long = 0,
) {


    //////////////  SERVICE  //////////////



    @Transient
    var failsCount : Int = 0

    /**
     * Время последнего фейла в SystemClock.elapsedRealtime().
     * 0 - фейлов не было
     */
    @Transient
    var failsLastTimestamp: Long = 0


    /**
     * false - обычная работа.
     * true - файл был остановлен.
     */
    @Transient
    var stoppedManually: Boolean = false

    /**
     * A runtime handle that is not persisted; after restore it is null.
     */
    @Transient
    var operationRequest: QueueEndpoint? = null


    /**
     * An open stream is not persisted; after restore it is null.
     */
    @Transient
    var uploadStream: InputStream? = null


    /**
     * Посланы все чанки, но мы ещё ждём ответ от сервера
     */
    var waitingForServerResponse = false

    /**
     * Id файла, который вернул сервер
     */
    var uploadFileId: String? = null



    /////////////  FUNCTIONS  //////////////



    val tempFilePath get() = localPath.addPrefixBeforeFilename(".") + ".partial"


    /**
     * Guards the division: an empty file (size 0) reads as complete and an unknown size (-1) as
     * half done. Otherwise it is a ratio, e.g. 500 of 2000 bytes gives 0.25.
     */
    val progress get() =
        if(totalSizeBytes == 0L) 1f else //Zero-length file
            if (totalSizeBytes == -1L) 0.5f else //Size unknown
                progressBytes / totalSizeBytes.toFloat()



    //////////////////////  API  //////////////////////



    fun toFileTransferInfo(): FileTransferInfo {
        // Arguments are positional and must follow the FileTransferInfo constructor order.
        return FileTransferInfo(isUpload, state, progress, preparing, waitingForServerResponse, error, localPath)
    }


    /**
     * With no fails both timestamp and timeout are 0, so this is true. After a fail at elapsed
     * 10000 with failsCount 2, it stays false until elapsed passes 13000.
     */
    val canBeStarted get() =
        SystemClock.elapsedRealtime() - failsLastTimestamp > timeoutForRetry()

    /**
     * Both values must be cleared together; clearing only the count could still block the next
     * start by the old timestamp.
     */
    fun resetFails() {
        failsCount = 0
        failsLastTimestamp = 0
    }

    /**
     * Prints msgId, or localId when it is null, then "+" for upload or "-" for download, e.g.
     * "{42+UPLOADING}".
     */
    override fun toString() =
        "{${msgId ?: localId}${if(isUpload) '+' else '-'}$state}"


    /**
     * The first two fails allow an instant retry; from the second fail on, a retry waits 3000 ms.
     */
    private fun timeoutForRetry(): Int {
        if (failsCount < 2) return 0
        return 3000
    }




    companion object {

        private const val TAG = "FileTransfer"

        /**
         * The "n" prefix marks a server id and "o" a local id, so equal values from the two never
         * give the same file name. When both are null the suffix is empty and the path carries no
         * id.
         */
        fun getFileNameSuffix(sid: Long?, localId: String?): String {
            return if (sid != null) toSafeFilename("n$sid")
                else if (localId != null) toSafeFilename("o$localId")
                else "" //highly unlikely: both `sid` & `localId` are null
        }

        fun buildCachePath(typeFolderName: String, name: String, sid: Long?, localId: String?): String {
            var typeFolderPath_withSuffix = Paths.DIR_EXTERNAL_STORAGE_APPDATA + typeFolderName + File.separator
            val suffix = getFileNameSuffix(sid, localId)
            // The name is limited to 117 minus the suffix length, so suffix "n42" leaves 114
            // chars. The dot added before the suffix takes one more.
            val maxLenWithoutSuffix = 117 - suffix.length
            val safeName = toSafeFilename(name, maxLenWithoutSuffix)
            val suffixMaterial = ".$suffix"
            // An empty suffix would leave a bare dot, so the name is used as is.
            typeFolderPath_withSuffix += if (suffix.length > 0) addSuffixBeforeExtension(safeName, suffixMaterial) else safeName
            return typeFolderPath_withSuffix
        }

        /** Возвращает путь к директории типа внутри DIR_EXTERNAL_STORAGE_APPDATA */
        fun buildCacheDirPath(typeFolderName: String): String {
            // Uses the same prefix as buildCachePath, so cached files land inside this directory.
            return Paths.DIR_EXTERNAL_STORAGE_APPDATA + typeFolderName + File.separator
        }

        const val DOWNLOAD_DIR_IMAGES = "Images"
        const val DOWNLOAD_DIR_VIDEO = "Video"
        const val DOWNLOAD_DIR_VIDEOCALLS = "VideoCalls"
        const val DOWNLOAD_DIR_CALLS = "CallRecords"
        const val DOWNLOAD_DIR_VOICE = "Audio"
        const val DOWNLOAD_DIR_MELODIES = "AttendantMelodies"
        const val DOWNLOAD_DIR_OTHER = "Documents"






        /**
         * Only image, video and voice get their own folder; every other message goes to Documents.
         */
        val FileBasedMessage.typeToFolderName: String
            get() = if(this is ImageMessage) DOWNLOAD_DIR_IMAGES else if(this is VideoMessage) DOWNLOAD_DIR_VIDEO else if(this is VoiceMessage) DOWNLOAD_DIR_VOICE else DOWNLOAD_DIR_OTHER

        /**
         * @param isUpload см. [FileTransferInfo.isUpload] (`true` upload, false download)
         */
        fun fromMessage(transferId: String, message: FileBasedMessage, messageSpecified: UploadMessageSpecified?, isUpload: Boolean): FileTransfer {
            val msgData = message.data

            // This only logs and breaks in debug. Construction goes on with an empty file name
            // suffix.
            if (message.sid == null && message.localId == null) {
                val text = TAG + ": Message contains no values for sid & localId"
                Log.wtf("assert", text + "\n" + getCurrentStackTrace())
                breakInDebug()
            }


            // An extension is added only when the name has no dot, e.g. "IMG_1" becomes
            // "IMG_1.jpg".
            val fileName: String = when (message) {
                is ImageMessage -> if (msgData.name.contains('.')) msgData.name else msgData.name + ".jpg"
                is VideoMessage -> if (msgData.name.contains('.')) msgData.name else msgData.name + ".mp4"
                is VoiceMessage -> if (msgData.name.contains('.')) msgData.name else msgData.name + ".m4a"
                else -> msgData.name
            }

            // The cache path uses the raw name, not fileName with the appended extension. Only the
            // id suffix keeps paths of same-named files apart.
            val cachePath = buildCachePath(message.typeToFolderName, message.data.name, message.sid, message.localId)

            val transferStoreable = FileTransfer(
                transferId, message.chatId, message.sid, message.localId, isUpload, messageSpecified,


                //PATH
                state = FileTransferState.UNKNOWN,
                progressBytes = 0,
                localPath = cachePath,
                fileName = fileName,
                uri = msgData.url.toUri(),
                isUriRemote = msgData.isRemote,
                uploadTypeFolder = if (!isUpload) null else message.typeToFolderName, //Only for upload
                totalSizeBytes = msgData.size,
                preparing = false
            )

            return transferStoreable
        }

        /**
         * Для звонка [CallMessage]
         */
        fun fromMessage(transferId: String, message: CallMessage, link: String): FileTransfer {

            if (message.sid == null) {
                val text = TAG + ": Message contains no values for sid"
                Log.wtf("assert", text + "\n" + getCurrentStackTrace())
                breakInDebug()
            }

            val fileName: String = message.sid!!.toString()

            // The path depends only on sid, so the same call always maps to the same file.
            val cachePath = "${Paths.DIR_EXTERNAL_STORAGE_APPDATA}${DOWNLOAD_DIR_CALLS}${File.separator}$fileName.mp3"

            val transferStoreable = FileTransfer(
                transferId, message.chatId, message.sid, null, false, null,


                //PATH
                state = FileTransferState.UNKNOWN,
                progressBytes = 0,
                localPath = cachePath,
                fileName = fileName,
                uri = link,
                isUriRemote = false,
                uploadTypeFolder = null, //Only for upload
                totalSizeBytes = -1, //size unknown
                preparing = false
            )

            return transferStoreable
        }

        /**
         * Для записи звонка [CallRecordMessage]
         */
        fun fromMessage(transferId: String, message: CallRecordMessage, link: String): FileTransfer {

            if (message.sid == null) {
                val text = TAG + ": Message contains no values for sid"
                Log.wtf("assert", text + "\n" + getCurrentStackTrace())
                breakInDebug()
            }

            val fileName: String = message.sid!!.toString()

            val cachePath = "${Paths.DIR_EXTERNAL_STORAGE_APPDATA}${DOWNLOAD_DIR_CALLS}${File.separator}$fileName.mp3"

            val transferStoreable = FileTransfer(
                transferId, message.chatId, message.sid, null, false, null,


                //PATH
                state = FileTransferState.UNKNOWN,
                progressBytes = 0,
                localPath = cachePath,
                fileName = fileName,
                uri = link,
                isUriRemote = false,
                uploadTypeFolder = null, //Only for upload
                totalSizeBytes = -1, //size unknown
                preparing = false
            )

            return transferStoreable
        }


    }


    enum class CacheType {
        IMAGES,
        VIDEO,
        DOCUMENTS,
        MISC,
        VIDEOCALLS
    }
}
