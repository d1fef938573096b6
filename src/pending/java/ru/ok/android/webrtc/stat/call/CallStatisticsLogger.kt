/*
 * Builds a set of call-statistics loggers and senders in its constructor and hands them four
 * shared collectors: topology, connection, conversation and network. CallStatLog receives these
 * collectors for stat reports, and onRtcStats fills a fresh FilteredStatMap from the same
 * instances for the battery and eventual senders. A CPU info retriever starts during construction,
 * each stat report reads its current CPU info, and release stops it. Public methods only delegate,
 * so callers decide the order and timing of logging.
 */
package ru.ok.android.webrtc.stat.call

import android.content.Context
import android.net.ConnectivityManager
import android.telephony.TelephonyManager

import ru.ok.android.webrtc.RTCExceptionHandler
import ru.ok.android.webrtc.RTCLog
import ru.ok.android.webrtc.RTCStatistics
import ru.ok.android.webrtc.participant.CallParticipant
import ru.ok.android.webrtc.protocol.screenshare.recv.ScreenshareRecvStat
import ru.ok.android.webrtc.stat.call.methods.CallParticipantLog
import ru.ok.android.webrtc.stat.call.methods.CallStatConnectLog
import ru.ok.android.webrtc.stat.call.methods.CallStatLog
import ru.ok.android.webrtc.stat.call.methods.battery.CallBatteryRetriever
import ru.ok.android.webrtc.stat.call.methods.battery.CallBatteryStatSender
import ru.ok.android.webrtc.stat.call.methods.battery.CallBatteryStatSenderImpl
import ru.ok.android.webrtc.stat.call.methods.call_stat.ConnectionStatistics
import ru.ok.android.webrtc.stat.call.methods.call_stat.ConversationInfoStatistics
import ru.ok.android.webrtc.stat.call.methods.call_stat.FilteredStatMap
import ru.ok.android.webrtc.stat.call.methods.call_stat.NetworkInfoStatistics
import ru.ok.android.webrtc.stat.call.methods.call_stat.TopologyStatistics
import ru.ok.android.webrtc.stat.call.methods.eventual.CallEventualStatSenderImpl
import ru.ok.android.webrtc.stat.cpu.CpuPeriodicInfoRetriever
import ru.ok.android.webrtc.stat.rtc.RTCStat
import ru.ok.android.webrtc.topology.CallTopology
import ru.ok.android.webrtc.utils.time.TimeProvider

/**
 * Constructor parameters are used only inside init and are not kept as fields. The two lambdas
 * live on inside the collectors that receive them, so they are evaluated whenever those collectors
 * run.
 */
class CallStatisticsLogger(
    applicationContext: Context,
    stat: RTCStatistics,
    connectivityManager: ConnectivityManager,
    telephonyManager: TelephonyManager,
    exceptionHandler: RTCExceptionHandler,
    logger: RTCLog,
    participantId: String,
    getTopologyIdentity: () -> String,
    getConversationId: () -> String
) {

    private val cpuPeriodicInfoRetriever: CpuPeriodicInfoRetriever
    /**
     * The same instance is passed to CallStatLog and is also filled with the connection pair in
     * onRtcStats, so both paths share this one collector.
     */
    private val connectionStatistics: ConnectionStatistics
    private val topologyStatistics: TopologyStatistics
    private val conversationInfoStatistics: ConversationInfoStatistics
    private val networkInfoStatistics: NetworkInfoStatistics
    private val paramsOfConnectLog: CallStatConnectLog
    private val politicsOfParticipantLog: CallParticipantLog
    private val mediaParamsFromRTCLogger: CallStatLog
    private val eventualStatMessageSender: CallEventualStatSenderImpl
    private val callBatteryStatSenderImpl: CallBatteryStatSenderImpl

    init {
        // One TimeProvider is shared by the eventual sender, the battery retriever and the battery
        // sender, so all three take time from the same object.
        val timeProvider = TimeProvider()
        topologyStatistics = TopologyStatistics(getTopologyIdentity)
        connectionStatistics = ConnectionStatistics()
        conversationInfoStatistics = ConversationInfoStatistics(getConversationId)
        networkInfoStatistics = NetworkInfoStatistics(connectivityManager, telephonyManager)

        paramsOfConnectLog = CallStatConnectLog(stat, connectivityManager, telephonyManager, exceptionHandler)
        politicsOfParticipantLog = CallParticipantLog(stat, connectivityManager, telephonyManager)
        mediaParamsFromRTCLogger = CallStatLog(
            stat,
            exceptionHandler,
            logger,
            participantId,
            topologyStatistics,
            connectionStatistics,
            conversationInfoStatistics,
            networkInfoStatistics
        )
        cpuPeriodicInfoRetriever = CpuPeriodicInfoRetriever()
        eventualStatMessageSender = CallEventualStatSenderImpl(stat, timeProvider)
        val call_stat_battery =
            CallBatteryRetriever(applicationContext, logger, timeProvider)
        callBatteryStatSenderImpl =
            CallBatteryStatSenderImpl(stat, participantId, timeProvider, call_stat_battery)
        // Started last, after every field is assigned, with the argument 5_000L. It is not stopped
        // until release calls stop.
        cpuPeriodicInfoRetriever.start(5_000L)
    }

    fun logAddParticipant(participantId: CallParticipant.ParticipantId, participant: CallParticipant?) {
        politicsOfParticipantLog.logAddParticipant(participantId, participant)
    }

    fun logConnection(topology: CallTopology) {
        paramsOfConnectLog.log(topology)
    }

    fun logRemoveParticipant(participantId: CallParticipant.ParticipantId, participant: CallParticipant?) {
        politicsOfParticipantLog.logRemoveParticipant(participantId, participant)
    }

    fun logStatReport(
        rtcStat: RTCStat,
        screenshareRecvStat: Map<CallParticipant.ParticipantId, ScreenshareRecvStat>?,
        isAudioEnabled: Boolean,
        isVideoEnabled: Boolean
    ) {
        // CPU info is read at the moment of each report, so the report carries the retriever's
        // current reading rather than one taken at construction.
        mediaParamsFromRTCLogger.logStatReport(rtcStat, screenshareRecvStat, isAudioEnabled, isVideoEnabled, cpuPeriodicInfoRetriever.getCpuInfo())
    }

    fun onRtcStats(rtcStat: RTCStat) {
        // When there is no active connection, the elvis return exits early, so neither sender sees
        // that sample.
        val fistConnection = rtcStat.firstActiveConnection()
        val map = fistConnection?.let { connectPair ->
            val filteredStatMap = FilteredStatMap().apply {
                connectionStatistics.addStats(this, connectPair)
                topologyStatistics.addStats(this)
                conversationInfoStatistics.addStats(this)
                networkInfoStatistics.addStats(this)
            }
            filteredStatMap.getStatMap()
        }
            ?: return
        // The battery sender is called before the eventual sender, and both receive the same map
        // instance.
        callBatteryStatSenderImpl.onRtcStats(map)
        eventualStatMessageSender.onRtcStats(map)
    }

    fun getCallBatteryStatSender(): CallBatteryStatSender {
        return callBatteryStatSenderImpl
    }

    /**
     * Returns the concrete implementation type, while getCallBatteryStatSender exposes only the
     * interface.
     */
    fun getCallEventualStatSender(): CallEventualStatSenderImpl {
        return eventualStatMessageSender
    }

    fun getCpuPeriodicInfoRetriever(): CpuPeriodicInfoRetriever {
        return cpuPeriodicInfoRetriever
    }

    /**
     * Stops only the CPU retriever. The loggers and senders are left as they are, so later calls
     * still reach them.
     */
    fun release() {
        cpuPeriodicInfoRetriever.stop()
    }

    /**
     * Resets only the stat-report logger and the participant logger. The collectors, the senders
     * and the CPU retriever keep their state.
     */
    fun reset() {
        mediaParamsFromRTCLogger.reset()
        politicsOfParticipantLog.reset()
    }
}
