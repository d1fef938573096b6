/*
 * Measures how long after a call-setup event the first media data arrives and reports it once as a
 * first_media_received eventual stat. Each setup callback records the current time and a call-type
 * label, and a later callback overwrites an earlier one. onAcceptSent applies only to callees and
 * onAcceptReceived only to callers. onFirstData sends the delay, or just marks itself reported
 * when no other participants are present. After that, every method returns early.
 */
package ru.ok.android.webrtc.stat.data

import ru.ok.android.webrtc.RTCLog
import ru.ok.android.webrtc.stat.call.methods.eventual.CallEventualStatSender
import ru.ok.android.webrtc.utils.time.TimeProvider

public class ServerTopologyFirstDataStat(
    private val isCaller: Boolean,
    private val timeProvider: TimeProvider,
    private val getOtherParticipantCount: () -> Int,
    private val eventualStatSender: CallEventualStatSender,
    private val logger: RTCLog,
) {
    /**
     * Null until one of the setup callbacks fires.
     */
    private var acceptTimeMs: Long? = null

    private var callType: String = ""

    public var isReported: Boolean = false
        private set

    public fun onSignalingConnected() {
        if (isReported) return
        acceptTimeMs = timeProvider.msSinceBoot
        callType = "server_join_server"
    }

    public fun onAcceptSent() {
        if (isReported) return
        if (isCaller) return
        acceptTimeMs = timeProvider.msSinceBoot
        callType = "server_incoming"
    }

    public fun onAcceptReceived() {
        if (isReported) return
        if (!isCaller) return
        acceptTimeMs = timeProvider.msSinceBoot
        callType = "sever_change_topology"
    }

    public fun onFirstData() {
        if (isReported) return
        val otherParticipantCount = getOtherParticipantCount()
        if (otherParticipantCount == 0) {
            isReported = true
            return
        }
        val acceptTime = acceptTimeMs
        // isReported stays false here, so a later onFirstData can still report once a setup event
        // arrives.
        if (acceptTime == null) {
            logger.log(LOG_TAG, "Data is received but accept event wasn't triggered")
            return
        }
        // Example: setup at 5000 ms and first data at 5750 ms sends value "750".
        val dataDelay = timeProvider.msSinceBoot - acceptTime
        eventualStatSender.send(
            name = "first_media_received",
            value = dataDelay.toString(),
            additionalParams = mapOf("call_type" to callType)
        )
        isReported = true
    }

    private companion object {
        private const val LOG_TAG = "ServerTopologyFirstDataStat"
    }
}
