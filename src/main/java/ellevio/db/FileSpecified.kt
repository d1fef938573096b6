/*
 * Handles the server reply once a file upload finishes. It parses the result as JSON and reads the
 * file id from "data" only when "status" is "ok". It stores that id on the transfer and asks the
 * service to upload the file metadata. A parse failure is logged and then falls through to the
 * empty-id check, which logs, breaks in debug builds and returns.
 */
package ellevio.db

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import ellevio.config.BuildType
import ellevio.messenger.MsgKind
import ellevio.messenger.TextMessage
import ellevio.singletons.Log
import ellevio.utils.breakInDebug
import ellevio.utils.getCurrentStackTrace

@Serializable
internal class FileSpecified(val replyToSid: Long?, val comment: TextMessage.Payload?)
    : UploadMessageSpecified(MsgKind.FILE) {
    override fun onUploadFinished(
        service: FileTransferServiceImpl,
        transfer: FileTransfer,
        result: String
    ) {
        var fileid: String? = null
        try {
            val jsonObject = service.apiFileServer.serializer.deserialize(result).jsonObject
            // An explicit JSON null counts as absent. A primitive yields its raw content, so the
            // string "ok" compares unquoted, while an object or array yields its JSON text and
            // never equals "ok".
            val status = jsonObject["status"]?.takeIf { it !is JsonNull }
                ?.let { if (it is JsonPrimitive) it.content else it.toString() }
            if (status == "ok") {
                jsonObject["data"].let { data ->
                    if (data != null) {
                        val o = data.jsonObject
                        o["fileid"]?.takeIf { it !is JsonNull }
                            ?.let { fileid = if (it is JsonPrimitive) it.content else it.toString() }
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(String::class.java.name, e)
            // The setting is read, but the exception is not rethrown here
            BuildType.devFeatures.logs.showValidationExceptions
        }
        // The id is still null when the status is not "ok", when data or fileid is missing, or
        // when parsing threw; an empty string is rejected too, and the metadata upload is then
        // skipped.
        if (fileid.isNullOrEmpty()) {
            Log.wtf("assert", "#onUploadFinished invalid fileid value" + "\n" + getCurrentStackTrace())
            breakInDebug()
            return
        }
        transfer.uploadFileId = fileid
        service.uploadFileMeta(transfer)
    }
}
