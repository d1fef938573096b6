/*
 * Describes an image upload message: its width, height, optional reply target and optional text
 * comment are serialized with it, and the dimensions are sent as upload parameters. When the file
 * server replies, the returned file id is stored on the transfer, and only then is a preview built
 * from the local file and uploaded.
 */
package ellevio.db

import android.content.Context
import java.io.InputStream
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import ellevio.config.BuildType
import ellevio.messenger.MsgKind
import ellevio.messenger.TextMessage
import ellevio.singletons.Log
import ellevio.singletons.PreviewBuilder
import ellevio.utils.breakInDebug
import ellevio.utils.currentStackTrace

@Serializable
internal class ImageSpecified(
    val width: Int,
    val height: Int,
    val replyToSid: Long?,
    val comment: TextMessage.Payload?,
): UploadMessageSpecified(MsgKind.IMAGE) {

    /**
     * The transfer argument is not used; only the two dimensions are added, as JSON primitives.
     */
    override fun putParams(transfer: FileTransfer, params: MutableMap<String, JsonPrimitive>) {
        params["width"] = ellevio.serialization.JsonPrimitive(this.width)
        params["height"] = ellevio.serialization.JsonPrimitive(this.height)
    }

    override fun onUploadFinished(service: FileTransferServiceImpl, transfer: FileTransfer,
            result: String) {
        // The file id is read from data.fileid only when status equals "ok". A JSON null gives
        // null, a primitive gives its content, and any other element gives its JSON text. A parse
        // or shape error, such as jsonObject on a non-object, is logged and yields null.
        val fileid: String? = try {
            val element = service.apiFileServer.serializer.deserialize(result)
            val obj = element.jsonObject
            val status = obj["status"].let {
                if (it == null || it is JsonNull) null else if (it is JsonPrimitive) it.content else it.toString()
            }
            if (status == "ok") obj["data"]?.jsonObject?.get("fileid")?.let {
                if (it is JsonNull) null else if (it is JsonPrimitive) it.content else it.toString()
            } else null
        }
        catch (err: Exception) {
            Log.w(String::class.java.name, err)
            BuildType.devFeatures.logs.showValidationExceptions
            null
        }
        // A missing or empty id skips the preview upload and is reported as an assertion failure
        // instead.
        if (!fileid.isNullOrEmpty()) {
            transfer.uploadFileId = fileid
            service.uploadPreview(transfer, previewStream(service.context, transfer.localPath))
        }
        else {
            Log.wtf("assert", "#onUploadFinished invalid fileid value for preview" + "\n" + currentStackTrace)
            breakInDebug()
        }
    }

    /**
     * Any Throwable raised while building or encoding the preview is logged and turned into null,
     * so uploadPreview receives null rather than an exception.
     */
    override fun previewStream(context: Context, transferUri: String): InputStream? {
        return try {
            PreviewBuilder.bitmapToStream(
                PreviewBuilder.buildUploadPreviewFromImage(context, transferUri, width, height))
        }
        catch (e: Throwable) {
            Log.e(this::class.java.simpleName, "Failed to build a preview - " + e.message)
            null
        }
    }
}
