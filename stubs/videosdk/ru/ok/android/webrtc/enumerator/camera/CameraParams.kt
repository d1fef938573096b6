// Stand-in for the video-call SDK (not served by any registry): which camera to capture from.
package ru.ok.android.webrtc.enumerator.camera

data class CameraParams(val facing: Facing) {
    enum class Facing { FRONT, BACK }
}
