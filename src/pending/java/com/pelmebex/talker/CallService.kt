package com.pelmebex.talker

import com.pelmebex.sip.ICall.DialMode

import ellevio.messenger.AppSettings.SipSettings
import ellevio.messenger.AppSettings.SipSettings.JitterBufferMode

/**
 * -1 stands for adaptive mode. Otherwise this is the fixed size in milliseconds.
 */
val SipSettings.jitterBuffer: Int get() =
    if (jitterBufferMode == JitterBufferMode.ADAPTIVE) -1 else jitterBufferSizeMilliseconds

/**
 * This when has no else branch, so a new settings dial mode must be mapped here before it
 * compiles.
 */
val SipSettings.dialMode: DialMode get() = when (dtmfMode) {
  SipSettings.DialMode.RFC2833 -> DialMode.RFC2833
  SipSettings.DialMode.INBAND -> DialMode.INBAND
}
