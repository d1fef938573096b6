/*
 * Turns cumulative sent and lost packet counters into a loss percentage for the interval since the
 * previous call. The last counter pair is kept between calls, so the first call after creation or
 * reset only stores a baseline and returns null.
 */
package ru.ok.android.webrtc.stat.call.methods.loss

import java.math.BigInteger

public class LossStat {
    private var lastPacketsSent: BigInteger? = null
    private var lastPacketsLost: BigInteger? = null

    public fun getLoss(packetsSent: BigInteger?, packetsLost: BigInteger?): Int? {
        if (packetsSent == null || packetsLost == null) {
            return null
        }
        val lastPacketsSent = lastPacketsSent
        val lastPacketsLost = lastPacketsLost
        this.lastPacketsSent = packetsSent
        this.lastPacketsLost = packetsLost
        if (lastPacketsSent == null || lastPacketsLost == null) {
            return null
        }
        // A counter going backwards drops the baseline, so the next call also returns null.
        if (lastPacketsSent > packetsSent || lastPacketsLost > packetsLost) {
            reset()
            return null
        }
        val packetsSentDiff = packetsSent.subtract(lastPacketsSent)
        val packetsLostDiff = packetsLost.subtract(lastPacketsLost)
        return if (packetsSentDiff > BigInteger.ZERO) {
            // Example: sent 1000→1200 and lost 10→20 gives 10 * 100 / 200 = 5.
            val res = packetsLostDiff.toFloat() * 100 / packetsSentDiff.toFloat()
            res.toInt().coerceIn(0, 100)
        } else null
    }

    public fun reset() {
        lastPacketsSent = null
        lastPacketsLost = null
    }
}
