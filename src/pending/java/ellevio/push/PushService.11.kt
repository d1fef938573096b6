package ellevio.push

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object PushService {

    @Serializable
    class WebChatMarkReadPush {
        companion object { const val ACTION = "webchat_markread" }
    }

    @Serializable
    class WebChatMessagePush {
        companion object { const val ACTION = "webchat_msg" }
    }

    @Serializable
    internal class VoipPush(

        val pushSendTime: Long,
        val payload: Payload

    ) {
        companion object { const val ACTION = "voippush" }

        @Serializable
        class Payload(

            val from: String,
            val to: String,
            @SerialName("call_id") val callId: String?,
            @SerialName("SIPreceiveTime") val sipReceiveTime: Long,
            @SerialName("x_comm_id") val commId: String?,
            @SerialName("x_comm_context") val contextId: String?

        )
    }

    /**
     * Keeps one call's SIP receipt, push send and push receive times side by side so the delays
     * between them can be derived.
     */
    internal class VoipPushMetrics(

        val callId: String?,
        val sipReceiveTime: Long,
        val pushSendTime: Long,
        val pushReceiveTime: Long
    ) {

    }

}
