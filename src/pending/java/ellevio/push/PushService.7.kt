package ellevio.push

import kotlinx.serialization.Serializable
import ellevio.api.JsonMessage

// Serializable push payload types for marking messages as read and for incoming messages.
object PushService {

    /**
     * No field has a default, so default Json decoding needs every key present; nullable ones may
     * hold null.
     */
    @Serializable
    class MarkReadPush(
        val badge:Int?,
        val badgeWebChat:Int?,
        val till: Long,
        val account: String,
        val from: String,
        val isLastMessage: Boolean?
    ) {
        companion object{
            /**
             * Companion constants are never serialized into the payload.
             */
            const val ACTION = "markread"
        }
    }

    @Serializable
    class MessagePush(
        val nick:String,
        val my: Boolean?,
        val badge:Int?,
        val badgeWebChat:Int?,
        val channelType:String?,
        val message:JsonMessage?
    ) {
        companion object{
            const val ACTION = "msg"
        }
    }




}
