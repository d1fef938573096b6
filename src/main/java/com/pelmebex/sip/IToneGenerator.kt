/*
 * A tone generator reference that plays one tone from Tones or a string of DTMF digits, or stops
 * playback. All three calls are declared to throw OperationError. Tones holds RU, UK and US
 * variants of the ringback, dialtone, busy, busy-overload and failed tones.
 */
package com.pelmebex.sip

interface IToneGenerator : IReference {
    enum class Tones {
        /**
         * As the first constant, None has ordinal 0.
         */
        None,
        DTMF,
        RingbackRU,
        RingbackUK,
        RingbackUS,
        DialtoneRU,
        DialtoneUS,
        DialtoneUK,
        Proceeding,
        Incoming,
        Hold,
        Ring1,
        Ring2,
        Ring3,
        BusyRU,
        BusyUK,
        BusyUS,
        BusyOverloadRU,
        BusyOverloadUK,
        BusyOverloadUS,
        Dropped,
        FailedRU,
        FailedUK,
        FailedUS
    }

    @Throws(OperationError::class)
    fun playTone(tone: Tones)

    @Throws(OperationError::class)
    fun playDTMF(digits: String)

    @Throws(OperationError::class)
    fun stop()
}
