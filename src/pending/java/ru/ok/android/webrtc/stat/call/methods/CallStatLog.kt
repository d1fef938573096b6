/*
 * Builds one "callStat" report from each RTC stats snapshot, writes it to the debug log and sends
 * it to RTCStatistics. The injected collectors add conversation, network, connection and topology
 * fields. The audio, video, screenshare and CPU collectors are created here and live for the
 * object's lifetime, so they can carry state from one report to the next until reset clears some
 * of them. Fields that depend on the media streams are added only when there is an active
 * connection. That connection's SSRC entries are split by direction and media kind, and each
 * collector receives only its own part.
 */
package ru.ok.android.webrtc.stat.call.methods

import java.util.HashMap
import ru.ok.android.webrtc.RTCExceptionHandler
import ru.ok.android.webrtc.RTCLog
import ru.ok.android.webrtc.RTCStatistics
import ru.ok.android.webrtc.participant.CallParticipant
import ru.ok.android.webrtc.protocol.screenshare.recv.ScreenshareRecvStat
import ru.ok.android.webrtc.stat.call.methods.call_stat.ConnectionStatistics
import ru.ok.android.webrtc.stat.call.methods.call_stat.ConversationInfoStatistics
import ru.ok.android.webrtc.stat.call.methods.call_stat.CpuUsageStatistics
import ru.ok.android.webrtc.stat.call.methods.call_stat.FilteredStatMap
import ru.ok.android.webrtc.stat.call.methods.call_stat.IncomingAudioStatistics
import ru.ok.android.webrtc.stat.call.methods.call_stat.IncomingScreenshareStatistics
import ru.ok.android.webrtc.stat.call.methods.call_stat.IncomingVideoStatistics
import ru.ok.android.webrtc.stat.call.methods.call_stat.NetworkInfoStatistics
import ru.ok.android.webrtc.stat.call.methods.call_stat.OutgoingAudioStatistics
import ru.ok.android.webrtc.stat.call.methods.call_stat.OutgoingVideoStatistics
import ru.ok.android.webrtc.stat.call.methods.call_stat.TopologyStatistics
import ru.ok.android.webrtc.stat.call.time.TimeDelta
import ru.ok.android.webrtc.stat.cpu.CpuInfo
import ru.ok.android.webrtc.stat.rtc.RTCStat
import ru.ok.android.webrtc.stat.rtc.Ssrc
import ru.ok.android.webrtc.stat.rtc.SsrcUtils

class CallStatLog(
    private val statistics: RTCStatistics,
    exceptionHandler: RTCExceptionHandler,
    private val logger: RTCLog,
    private val participantId: String,
    private val topologyStatistics: TopologyStatistics,
    private val connectionStatistics: ConnectionStatistics,
    private val conversationInfoStatistics: ConversationInfoStatistics,
    private val networkInfoStatistics: NetworkInfoStatistics,

    ) {

    /**
     * The value read from this on each report is sent as stat_time_delta.
     */
    private val timeDelta = TimeDelta()

    private val incomingAudioStatistics = IncomingAudioStatistics()
    private val incomingVideoStatistics = IncomingVideoStatistics(logger)
    private val outgoingVideoStatistics = OutgoingVideoStatistics()
    private val outgoingAudioStatistics = OutgoingAudioStatistics()
    private val incomingScreenshareStatistics = IncomingScreenshareStatistics()
    private val cpuUsageStatistics = CpuUsageStatistics()

    fun logStatReport(
        rtcStat: RTCStat,
        screenshareRecvStat: Map<CallParticipant.ParticipantId, ScreenshareRecvStat>?,
        isAudioEnabled: Boolean,
        isVideoEnabled: Boolean,
        cpuInfo: CpuInfo?
    ) {
        val timeDelta = this.timeDelta.timeDeltaMs
        // Every report starts from a fresh map, and all collectors write into this same map before
        // it is sent.
        val map = FilteredStatMap(HashMap())
        conversationInfoStatistics.addStats(map)
        networkInfoStatistics.addStats(map)
        map["stat_time_delta"] = timeDelta.toString()
        // With no active connection, the report has no connection fields and no audio or video
        // fields. Topology, screenshare and CPU fields are still added.
        rtcStat.firstActiveConnection()?.let {
            connectionStatistics.addStats(map, it)
            // Only the SSRC entries that match this connection are used, and they are then divided
            // into outgoing and incoming audio and video.
            val webrtcSsrc = SsrcUtils.ssrcForConnection(rtcStat.ssrcs, it)
            val parts: Ssrc.Pack = SsrcUtils.split(webrtcSsrc)
            outgoingVideoStatistics.addOutgoingVideoStatisticsForCallStat(
                rtcStat, parts.outgoingVideo, isVideoEnabled, map
            )
            incomingVideoStatistics.addIncomingVideoStatisticsForCallStat(
                parts.incomingVideo, map
            )
            outgoingAudioStatistics.addOutgoingAudioStatsForCallStat(
                isAudioEnabled, parts.outgoingAudio, map
            )
            incomingAudioStatistics.addIncomingAudioStatsForCallStat(
                parts.incomingAudio, map
            )
        }
        topologyStatistics.addStats(map)
        incomingScreenshareStatistics.addIncomingScreenshareStatisticsForCallStat(
            screenshareRecvStat, map
        )
        cpuUsageStatistics.addStats(cpuInfo, map)
        // The map written to the debug log is the same one passed to statistics.log below.
        logger.log(TAG, "callStat: ${map.statMap}")
        statistics.log(
            RTCStatistics.COLLECTOR_WEBRTC,
            "callStat",
            map.statMap,
            participantId,
            null
        )
    }

    /**
     * Clears the audio, video and screenshare collectors between reports. cpuUsageStatistics,
     * timeDelta and the injected collectors are not touched here.
     */
    fun reset() {
        incomingAudioStatistics.reset()
        incomingVideoStatistics.reset()
        outgoingAudioStatistics.reset()
        outgoingVideoStatistics.reset()
        incomingScreenshareStatistics.reset()
    }

    companion object{
        private const val TAG = "CallStatLog"
    }
}
