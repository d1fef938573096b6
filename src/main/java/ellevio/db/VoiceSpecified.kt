package ellevio.db

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive
import ellevio.messenger.MsgKind
import ellevio.messenger.TextMessage

@Serializable
class VoiceSpecified(val duration: Long, val replyToSid: Long?, val comment: TextMessage.Payload?) : UploadMessageSpecified(
    MsgKind.VOICE
) {

  override fun putParams(transfer: FileTransfer, params: MutableMap<String, JsonPrimitive>) {
    params["duration"] = ellevio.serialization.JsonPrimitive(duration)
  }


}
