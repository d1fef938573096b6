/*
 * Contract for reporting one named eventual call statistic with optional extra parameters.
 */
package ru.ok.android.webrtc.stat.call.methods.eventual

public interface CallEventualStatSender {
    public fun send(name: String, value: String, additionalParams: Map<String, String> = emptyMap())
}
