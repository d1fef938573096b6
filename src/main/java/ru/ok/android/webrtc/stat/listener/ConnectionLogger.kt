/*
 * Logs each change of the selected ICE candidate pair, printing the previous pair next to the new
 * one along with the reason the event carries.
 */
package ru.ok.android.webrtc.stat.listener

import obnovel.CandidatePair
import org.webrtc.CandidatePairChangeEvent
import ru.ok.android.webrtc.RTCLog

internal class ConnectionLogger(private val logger: RTCLog) {

    private companion object {

        const val TAG = "ConnectionLogger"
    }

    private var lastCandidatePair: CandidatePair? = null

    fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent?) {
        if (event == null) return

        val candidatePair = CandidatePair(event.local, event.remote)
        logger.log(TAG, "Active connection: $lastCandidatePair-> $candidatePair, reason=${event.reason}")
        // Kept so the next event can print it as the old pair; the first logged change shows null
        // there.
        lastCandidatePair = candidatePair
    }
}
