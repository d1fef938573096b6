package ellevio.db

import ellevio.messenger.CallMessage
import ellevio.messenger.CallRecordMessage
import ellevio.messenger.FileBasedMessage

internal fun getFileTransferId(message: CallMessage) = message.sid?.toString()

internal fun getFileTransferId(message: CallRecordMessage) = message.sid?.toString()

/**
 * Unlike the call variants, this never returns null: it falls back to localId, then to an empty
 * string.
 */
internal fun getFileTransferId(message: FileBasedMessage) = message.sid?.toString() ?: message.localId ?: ""

// compare path with transfer's localPath, or with its tempFilePath for a partial file
internal fun String.isFileOfFileTransfer(fileTransfer: FileTransfer) = this == fileTransfer.localPath ||
        (this.endsWith(".partial") && this == fileTransfer.tempFilePath)
