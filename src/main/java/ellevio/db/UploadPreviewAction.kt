/*
 * Completion callback for a preview upload. It treats a missing response, an error, an empty body
 * or a non-2xx status as failure. On failure it rethrows the error, or parses the body for a code
 * and message and lets api.errors.check decide; anything thrown is reported as a transfer failure.
 * saveTransfers runs after either branch.
 */
package ellevio.db

import java.io.InputStream

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import ellevio.api.FileServerApi
import ellevio.http.HttpResponse
import ellevio.singletons.Log

internal class UploadPreviewAction(
    val previewStream: InputStream,
    val api: FileServerApi,
    private val sessionId: String,
    val service: FileTransferServiceImpl,
    val transfer: FileTransfer
) : (HttpResponse?, Throwable?) -> Unit {
    override fun invoke(response: HttpResponse?, error: Throwable?) {
        // The stream is closed first so it is released whichever branch runs.
        previewStream.close()
        val responseBody = response?.body ?: ""
        if (response == null || error != null
            || responseBody.isEmpty() || response.statusCode !in 200..299
        ) {
            try {
                if (error != null) {
                    throw error
                }
                val serializer = api.serializer
                val json = serializer.deserialize(responseBody)
                // Either key may carry the code; a missing or non-integer value becomes 0.
                val code = (json.jsonObject["code"] ?: json.jsonObject["statusCode"])
                    ?.jsonPrimitive?.intOrNull ?: 0
                val message = (json.jsonObject["desc"] ?: json.jsonObject["status"])
                    ?.let { if (it is JsonNull) null else it }?.let {
                        if (it is JsonPrimitive) it.content else it.toString()
                    }
                // Uses -1 when there is no response, and the HTTP status message when the body
                // gives no message.
                api.errors.check(response?.statusCode ?: -1, responseBody, code, message ?: response?.statusMessage)
            } catch (e: Throwable) {
                Log.e(
                    FileTransferServiceImpl.TAG,
                    "#ft #uploadPreview[$sessionId] failed - ${e.message} - $responseBody"
                )
                service.handleTransferFailure(transfer, e)
            }
        } else {
            Log.i(
                FileTransferServiceImpl.TAG,
                "#ft #uploadPreview[$sessionId] done with code ${response.statusCode}"
            )
            // Other 2xx codes, such as 204, are only logged and do not finish the preview.
            if (response.statusCode == 200) {
                service.finishPreviewUpload(transfer)
            }
        }
        service.saveTransfers()
    }
}
