// Stand-in for the video-call SDK (not served by any registry): freezes of a received screen share.
package ru.ok.android.webrtc.protocol.screenshare.recv

class ScreenshareRecvStat(val freeze: Freeze) {
    class Freeze(val freezeCount: Int, val totalFreezeDuration: Long)
}
