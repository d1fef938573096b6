// Stand-in for the video-call SDK (not served by any registry): the clock the statistics use.
package ru.ok.android.webrtc.utils.time

import android.os.SystemClock

open class TimeProvider {
    open val msSinceBoot: Long get() = SystemClock.elapsedRealtime()
}
