// Stand-in for the video-call SDK (not served by any registry): noise suppression switches and the
// suppressor they make active.
package ru.ok.android.webrtc.noisesuppressor

class NoiseSuppressorActiveState(val kind: EnhancerKind) {
    enum class EnhancerKind { NONE, PLATFORM, PIPELINE }
}

data class NoiseSuppressionParams(
    val isServersideBasic: Boolean,
    val isServersideAnn: Boolean,
    val isClientsidePlatform: Boolean,
) {
    class Builder(from: NoiseSuppressionParams) {
        private var serversideBasic = from.isServersideBasic
        private var serversideAnn = from.isServersideAnn
        private var clientsidePlatform = from.isClientsidePlatform

        fun setServersideBasic(enabled: Boolean) = apply { serversideBasic = enabled }
        fun setServersideAnn(enabled: Boolean) = apply { serversideAnn = enabled }
        fun setClientsidePlatform(enabled: Boolean) = apply { clientsidePlatform = enabled }
        fun build() = NoiseSuppressionParams(serversideBasic, serversideAnn, clientsidePlatform)
    }
}
