/*
 * Reports screenshare freezes summed over all remote senders, passing each sum through a
 * LongDeltaStatExt tracker before writing it. When the set of participant ids changes, both
 * trackers restart, so sums from different sender sets are not compared. A null or empty map only
 * resets the trackers and leaves participantIds as it was.
 */
package ru.ok.android.webrtc.stat.call.methods.call_stat

import ru.ok.android.webrtc.participant.CallParticipant
import ru.ok.android.webrtc.protocol.screenshare.recv.ScreenshareRecvStat
import ru.ok.android.webrtc.stat.utils.LongDeltaStatExt

class IncomingScreenshareStatistics {
    private val freezeCountDelta = LongDeltaStatExt()
    private val freezeDurationDelta = LongDeltaStatExt()
    private var participantIds: Set<CallParticipant.ParticipantId> = emptySet()

    fun addIncomingScreenshareStatisticsForCallStat(
        screenshareRecvStat: Map<CallParticipant.ParticipantId, ScreenshareRecvStat>?,
        custom: FilteredStatMap,
    ) {
        if (screenshareRecvStat == null || screenshareRecvStat.isEmpty()) {
            reset()
        } else {
            val resetStatistics = participantIds != screenshareRecvStat.keys
            if (resetStatistics) {
                reset()
                participantIds = screenshareRecvStat.keys
            }

            // Counts are summed before the delta is taken. For example, senders at 2 and 3 freezes
            // feed a total of 5 to freezeCountDelta.
            var freezeCount = 0
            for (stat in screenshareRecvStat.values) {
                freezeCount += stat.freeze.freezeCount
            }
            // Written even when it is zero, unlike the duration below, which goes through
            // putIfNotZero.
            custom["ss_freeze_count"] =
                freezeCountDelta.update(freezeCount.toLong())

            var totalFreezeDuration = 0L
            for (stat in screenshareRecvStat.values) {
                totalFreezeDuration += stat.freeze.totalFreezeDuration
            }
            custom.putIfNotZero(
                "ss_total_freezes_duration",
                freezeDurationDelta.update(totalFreezeDuration),
            )
        }
    }

    fun reset() {
        freezeCountDelta.reset()
        freezeDurationDelta.reset()
    }
}
