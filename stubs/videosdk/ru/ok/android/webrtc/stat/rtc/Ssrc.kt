// Stand-in for the video-call SDK (not served by any registry): one stats snapshot and its RTP streams,
// with the counters the call statistics read (-1 where WebRTC did not report a value).
package ru.ok.android.webrtc.stat.rtc

import java.math.BigInteger

sealed class Ssrc(val ssrc: Long) {
    class AudioRecv(
        ssrc: Long,
        val totalSamplesReceived: Long = -1,
        val insertedSamplesForDeceleration: Long = -1,
        val removedSamplesForAcceleration: Long = -1,
        val concealedSamples: Long = -1,
        val silentConcealedSamples: Long = -1,
        val concealmentEvents: Long = -1,
        val jitterBufferMs: Long = -1,
    ) : Ssrc(ssrc)

    class AudioSend(
        ssrc: Long,
        val packetsSent: BigInteger? = null,
        val packetsLost: BigInteger? = null,
    ) : Ssrc(ssrc)

    class VideoSend(
        ssrc: Long,
        val packetsSent: BigInteger? = null,
        val packetsLost: BigInteger? = null,
        val nacksReceived: Long = -1,
        val pliReceived: Long = -1,
        val firReceived: Long = -1,
        val adaptationChanges: Long = -1,
        val framesEncoded: Long = -1,
        val frameWidth: Long = -1,
        val frameHeight: Long = -1,
    ) : Ssrc(ssrc)

    class VideoRecv(
        ssrc: Long,
        val framesDecoded: Long = -1,
        val framesDropped: Long = -1,
        val freezeCount: Long = -1,
        val totalFreezesDurationMs: Long = -1,
        val jitterBufferMs: Long = -1,
        val nacksSent: Long = -1,
        val pliSent: Long = -1,
        val firSent: Long = -1,
    ) : Ssrc(ssrc)
}

/** A stats snapshot: the bandwidth estimate for outgoing video, when WebRTC gave one. */
class RTCStat(val bweForVideo: BweForVideo?) {
    class BweForVideo(
        val actualEncBitrate: Long = -1,
        val transmitBitrate: Long = -1,
        val retransmitBitrate: Long = -1,
    )
}
