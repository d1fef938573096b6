// Stand-in for the video-call SDK (not served by any registry): whether animoji data is sent, received or
// neither, and what goes over its data channel.
package ru.ok.android.webrtc.animoji.util

enum class AnimojiChannelBehavior { NONE, RECEIVE, SEND_AND_RECEIVE }

/** A package sent over the animoji data channel, numbered by the frame counter. */
interface DataChannelSendablePackage {
    fun toByteArray(framesCounter: Int): ByteArray
}
