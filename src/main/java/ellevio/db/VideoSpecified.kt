/*
 * Describes a video upload message, which sends its width, height and duration as upload
 * parameters. When the main file upload returns, it reads a file id from the server's JSON reply
 * and stores it on the transfer. Only then does it upload a preview image built from the local
 * video. If the id is missing or empty, it logs an assertion and uploads no preview.
 */
package ellevio.db

import android.content.Context
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import java.io.IOException
import java.io.InputStream
import ellevio.config.BuildType
import ellevio.messenger.MsgKind
import ellevio.messenger.TextMessage
import ellevio.singletons.Log
import ellevio.singletons.PreviewBuilder
import ellevio.utils.breakInDebug
import ellevio.utils.currentStackTrace

@Serializable
internal class VideoSpecified (
        val width: Int,
        val height: Int,
        val duration: Long,
        val replyToSid: Long?,
        val comment: TextMessage.Payload?)
    : UploadMessageSpecified (MsgKind.VIDEO) {

    override fun putParams(transfer: FileTransfer, params: MutableMap<String, JsonPrimitive>) {
        params["width"] = JsonPrimitive(width)
        params["height"] = JsonPrimitive(height)
        params["duration"] = JsonPrimitive(duration)
    }

    @Throws(IOException::class)
    override fun onUploadFinished(service: FileTransferServiceImpl, transfer: FileTransfer, result: String) {
        val fileId = try {
            service.apiFileServer.serializer.deserialize(result).jsonObject.let {
                // Any status other than "ok", or a missing status, gives a null file id.
                if (it["status"].string == "ok") {
                    it["data"]?.jsonObject?.get("fileid").string
                } else null
            }
        } catch (e: Exception) {
            Log.w(String::class.java.name, e)
            BuildType.devFeatures.logs.showValidationExceptions
            null
        }
        // An empty id such as "fileid": "" counts as failure just like null.
        if (fileId.isNullOrEmpty()) {
            Log.wtf("assert", "#onUploadFinished invalid fileid value for preview" + "\n" + currentStackTrace)
            breakInDebug()
        } else {
            // The id is recorded on the transfer before the preview upload starts.
            transfer.uploadFileId = fileId
            service.uploadPreview(transfer, previewStream(service.context, transfer.localPath))
        }
    }

    override fun previewStream(context: Context, transferUri: String) : InputStream? {
        return try {
            val preview = PreviewBuilder.buildUploadPreviewFromVideo(context, transferUri, width, height)
            PreviewBuilder.bitmapToStream(preview)
        } catch (t: Throwable) {
            Log.e(this.javaClass.simpleName, "Failed to build a preview - ${t.message}")
            null
        }
    }

}

/**
 * The text of a JSON value: a primitive's content, other JSON as text, null for a missing or null value.
 */
private val JsonElement?.string: String?
    get() = if (this == null || this is JsonNull) null else if (this is JsonPrimitive) content else toString()
