/*
 * OkHttp request body that copies the attachment's input stream into the sink and closes it
 * afterwards, reporting the attachment's length and one-shot flag to OkHttp.
 */
package ellevio.http

import okhttp3.MediaType
import okhttp3.RequestBody

import okio.BufferedSink
import okio.source

class StreamRequestBody(
        private val contentType: MediaType?,
        private val attachment: ApiEndpoint.Attachment) : RequestBody() {

    override fun contentType() = contentType

    override fun contentLength() = attachment.length

    override fun isOneShot(): Boolean {
        return attachment.oneShot
    }

    override fun writeTo(sink: BufferedSink) {
        attachment.inputStream.use {
            sink.writeAll(it.source())
        }
    }
}
