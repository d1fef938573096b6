// Stand-in for the video-call SDK (not served by any registry): what a hangup sends.
package ru.ok.android.webrtc.hangup

import ru.ok.android.webrtc.HangupReason

class HangupParameters(val reason: HangupReason, val isEndCallForAllThroughExternalApiCalled: Boolean) {
    class Builder {
        private var reason = HangupReason.HUNGUP
        private var endForAll = false

        fun setReason(reason: HangupReason) = apply { this.reason = reason }
        fun setEndCallForAllThroughExternalApiCalled(endForAll: Boolean) = apply { this.endForAll = endForAll }
        fun build() = HangupParameters(reason, endForAll)
    }
}
