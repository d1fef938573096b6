/*
 * Checks that the call statistics helpers write values for each interval into a FilteredStatMap.
 * Each test feeds the same helper a run of reports and reads the map each call filled. A map stays
 * empty on a first report, after the stream or the set of sharers changes, and when video is off.
 */
package ru.ok.android.webrtc.stat.call.methods.call_stat

import java.math.BigInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.ok.android.webrtc.participant.CallParticipant
import ru.ok.android.webrtc.protocol.screenshare.recv.ScreenshareRecvStat
import ru.ok.android.webrtc.stat.rtc.RTCStat
import ru.ok.android.webrtc.stat.rtc.Ssrc

class CallStatisticsTest {
    /**
     * Builds one audio receive report. Removed and silent concealed samples stay 0 and the jitter
     * buffer stays at 40 ms, so each call varies only the stream, the sample total and three
     * counters.
     */
    private fun audioRecv(ssrc: Long, total: Long, inserted: Long, concealed: Long, events: Long) = Ssrc.AudioRecv(
        ssrc, totalSamplesReceived = total, insertedSamplesForDeceleration = inserted, removedSamplesForAcceleration = 0,
        concealedSamples = concealed, silentConcealedSamples = 0, concealmentEvents = events, jitterBufferMs = 40
    )

    @Test
    fun incomingAudioRatiosPerThousandSamples() {
        val statistics = IncomingAudioStatistics()
        val first = FilteredStatMap()
        statistics.addIncomingAudioStatsForCallStat(listOf(audioRecv(1, 10_000, 100, 1_000, 10)), first)
        // The first report only sets the sample baseline; the other counters start on the next one.
        assertTrue(first.getStatMap().isEmpty())
        statistics.addIncomingAudioStatsForCallStat(listOf(audioRecv(1, 16_000, 100, 1_000, 10)), FilteredStatMap())

        val third = FilteredStatMap()
        // Against the second report, 6,000 samples arrived, with 30 inserted and 480 concealed
        // over 4 events. That gives 30 / 6,000 * 1,000 = 5.0, 480 / 6,000 * 1,000 = 80.0 and 480 /
        // 4 = 120.0, while jitter_audio carries the buffer's 40 as a whole number.
        statistics.addIncomingAudioStatsForCallStat(listOf(audioRecv(1, 22_000, 130, 1_480, 14)), third)
        val map = third.getStatMap()
        assertEquals("5.0", map["inserted_audio_samples_for_deceleration"])
        assertEquals("80.0", map["concealed_audio_samples"])
        assertEquals("120.0", map["concealment_audio_avg_size"])
        assertEquals("40", map["jitter_audio"])

        // Another stream restarts the counters, so its first report is a baseline again.
        val other = FilteredStatMap()
        statistics.addIncomingAudioStatsForCallStat(listOf(audioRecv(2, 30_000, 200, 2_000, 20)), other)
        assertTrue(other.getStatMap().isEmpty())
    }

    @Test
    fun outgoingVideoLossDeltasFrameAndBitrates() {
        val statistics = OutgoingVideoStatistics()
        val rtcStat = RTCStat(RTCStat.BweForVideo(actualEncBitrate = 900_000, transmitBitrate = 2_048_000, retransmitBitrate = -1))
        fun send(sent: Long, lost: Long, nacks: Long) = Ssrc.VideoSend(
            7, BigInteger.valueOf(sent), BigInteger.valueOf(lost), nacksReceived = nacks, frameWidth = 1280, frameHeight = 720
        )
        // This first report's map is not checked; the second report's values below are deltas
        // against it.
        statistics.addOutgoingVideoStatisticsForCallStat(rtcStat, listOf(send(1_000, 10, 5)), true, FilteredStatMap())
        val map = FilteredStatMap()
        statistics.addOutgoingVideoStatisticsForCallStat(rtcStat, listOf(send(1_200, 20, 8)), true, map)
        val stats = map.getStatMap()
        // Since the first report, 200 more packets were sent and 10 more lost, written as 5; nacks
        // rose from 5 to 8, written as 3.
        assertEquals("5", stats["video_loss"])
        assertEquals("3", stats["nack_received"])
        assertEquals("1280x720", stats["video_frame"])
        assertEquals("900000", stats["br_encode"])
        // The frame is written as width x height and the encode bitrate as given. The transmit
        // bitrate becomes 2,048,000 / 1,024 = 2,000, and the retransmit one, -1 here, is left out.
        // The report sets no PLI count, and no pli_received is written.
        assertEquals("2000", stats["br_transmit"])
        assertFalse(stats.containsKey("br_retransmit"))
        assertFalse(stats.containsKey("pli_received"))

        // Video off writes nothing.
        val off = FilteredStatMap()
        statistics.addOutgoingVideoStatisticsForCallStat(rtcStat, listOf(send(1_400, 20, 9)), false, off)
        assertTrue(off.getStatMap().isEmpty())
    }

    @Test
    fun screenshareFreezesSummedOverSharersAsDeltas() {
        val statistics = IncomingScreenshareStatistics()
        val a = CallParticipant.ParticipantId(1, CallParticipant.ParticipantId.Type.USER)
        val b = CallParticipant.ParticipantId(2, CallParticipant.ParticipantId.Type.USER)
        fun stat(count: Int, duration: Long) = ScreenshareRecvStat(ScreenshareRecvStat.Freeze(count, duration))

        val first = FilteredStatMap()
        statistics.addIncomingScreenshareStatisticsForCallStat(mapOf(a to stat(1, 100), b to stat(2, 50)), first)
        assertTrue(first.getStatMap().isEmpty())

        val second = FilteredStatMap()
        // Per sharer against the first report, a adds 1 freeze and 200 ms and b adds 2 freezes and
        // 0 ms, so the sums are 3 and 200.
        statistics.addIncomingScreenshareStatisticsForCallStat(mapOf(a to stat(2, 300), b to stat(4, 50)), second)
        assertEquals("3", second.getStatMap()["ss_freeze_count"])
        assertEquals("200", second.getStatMap()["ss_total_freezes_duration"])

        // A sharer leaving restarts the deltas.
        val third = FilteredStatMap()
        statistics.addIncomingScreenshareStatisticsForCallStat(mapOf(a to stat(3, 400)), third)
        assertTrue(third.getStatMap().isEmpty())
    }
}
