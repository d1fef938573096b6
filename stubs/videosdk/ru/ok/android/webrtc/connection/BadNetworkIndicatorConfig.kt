// Stand-in for the video-call SDK (not served by any registry): when the engine calls a network bad.
package ru.ok.android.webrtc.connection

class BadNetworkIndicatorConfig(
    val lossConfig: ThresholdConfig?,
    val rttConfig: ThresholdConfig?,
    val signalingConfig: SignalingConfig,
    val debugLoggingConfig: DebugLoggingConfig,
) {
    class ThresholdConfig(val bad: Int, val good: Int)
    class SignalingConfig(val isEnabled: Boolean, val isReportEnabled: Boolean)
    class DebugLoggingConfig(val isEnabled: Boolean, val isVerbose: Boolean)
}
