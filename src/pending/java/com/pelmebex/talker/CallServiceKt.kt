/*
 * Extension properties that turn SIP settings into the values the SIP call layer takes.
 */
@file:JvmName("CallServiceKt")

package com.pelmebex.talker

import com.pelmebex.sip.ICall
import ellevio.messenger.AppSettings

val AppSettings.SipSettings.jitterBuffer: Int get() {
    // Adaptive mode gives -1 in place of a size. Any other mode returns the configured
    // milliseconds.
    return if (jitterBufferMode == AppSettings.SipSettings.JitterBufferMode.ADAPTIVE) {
        -1
    } else {
        jitterBufferSizeMilliseconds
    }
}

val AppSettings.SipSettings.dialMode: ICall.DialMode get() {
    // Maps the DTMF mode in settings one-to-one onto ICall.DialMode.
    return when (dtmfMode) {
        AppSettings.SipSettings.DialMode.RFC2833 -> {
            ICall.DialMode.RFC2833
        }

        AppSettings.SipSettings.DialMode.INBAND -> {
            ICall.DialMode.INBAND
        }
    }
}
