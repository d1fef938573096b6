package com.pelmebex.talker

import com.pelmebex.sip.ICallManager.SipCodec
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * The rules CallService starts SIP with: the codec order it hands the engine and the order in which
 * it falls back to other ports when the registration fails.
 */
class CallServiceRulesTest {
    @Test
    fun codecsGoOpusFirstThenPcmaThenTheRestInTheirOrder() {
        val codecs = listOf(SipCodec(0, "G.729", true), SipCodec(1, "G.711a", false), SipCodec(2, "x", true), SipCodec(3, "Opus", true))
        assertEquals(listOf(3, 1, 0, 2), codecs.sortedWith(UpgradeCodecsComparator()).map { it.id })
        assertEquals(listOf(3, 1, 0, 2), codecs.sortedWith(CallServiceUpgradeCodecComparator()).map { it.id })
    }

    @Test
    fun portFallbackEndsAndStaysAtNoWay() {
        val stages = generateSequence(AutoSipPortStage.STANDARD_PORT) { it.next() }.take(5).toList()
        assertEquals(listOf(AutoSipPortStage.STANDARD_PORT, AutoSipPortStage.ALTERNATIVE_PORT,
                AutoSipPortStage.STATIC_LOCAL_PORT, AutoSipPortStage.NO_WAY, AutoSipPortStage.NO_WAY), stages)
    }
}
