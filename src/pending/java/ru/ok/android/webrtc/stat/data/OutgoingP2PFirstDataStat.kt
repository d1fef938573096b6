/*
 * Specializes FirstDataStatComponent for direct outgoing calls: tracking is started when another
 * party accepts, and first-data stats reach the base class only when the conditions in onFirstData
 * hold.
 */
package ru.ok.android.webrtc.stat.data

import ru.ok.android.webrtc.RTCLog
import ru.ok.android.webrtc.stat.call.methods.eventual.CallEventualStatSender
import ru.ok.android.webrtc.stat.scheme.FirstMediaCallType
import ru.ok.android.webrtc.topology.StatsCallback
import ru.ok.android.webrtc.utils.time.TimeProvider

internal class OutgoingP2PFirstDataStat(
    private val isServerTopology: () -> Boolean,
    private val isCaller: Boolean,
    private val isJoined: Boolean,
    timeProvider: TimeProvider,
    eventualStatSender: CallEventualStatSender,
    logger: RTCLog
) : FirstDataStatComponent(timeProvider, eventualStatSender, logger) {

    override var callType = FirstMediaCallType.DIRECT_OUTGOING

    override val logTag: String = LOG_TAG

    override fun onAnyOtherAccept() {
        trackStart()
    }

    // First data is only tracked for outgoing direct calls that were not joined
    override fun onFirstData(stats: StatsCallback.Stats) {
        // isServerTopology is a function, so the topology is read at the moment data arrives
        // rather than fixed at construction; in server topology, or for a callee or a joined call,
        // the stats are dropped.
        if (!isServerTopology() && isCaller && !isJoined) {
            super.onFirstData(stats)
        }
    }

    companion object {

        private const val LOG_TAG = "OutgoingP2PFirstDataStat"
    }
}
