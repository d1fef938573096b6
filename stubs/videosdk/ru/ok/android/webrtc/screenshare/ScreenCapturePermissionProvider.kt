// Stand-in for the video-call SDK (not served by any registry): hands the engine the media projection grant.
package ru.ok.android.webrtc.screenshare

import android.content.Intent

interface ScreenCapturePermissionProvider {
    fun getPermissions(): Intent?
}
