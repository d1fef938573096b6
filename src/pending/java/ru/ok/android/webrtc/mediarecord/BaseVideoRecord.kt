/*
 * Computes recording dimensions from a source's long side, short side and frame rate as a default
 * interface method, and returns null for non-positive values or a short side above the long one.
 */
package ru.ok.android.webrtc.mediarecord

import kotlin.math.roundToInt

interface BaseVideoRecord {
    fun calculateDimension(
        maxDimension: Int,
        minDimension: Int,
        fps: Int
    ): VideoDimension? {
        if (maxDimension <= 0 || minDimension <= 0 || maxDimension < minDimension || fps <= 0) {
            return null
        }
        // Small sources are scaled up to a 320 long side keeping the aspect ratio, sides aligned to 16
        val lowerValue = (320 * (minDimension.toFloat() / maxDimension)).roundToInt() / 16 * 16
        val longSideRounded: Int
        val shortSideRounded: Int
        if (maxDimension < 320) {
            longSideRounded = 320
            shortSideRounded = lowerValue
        } else {
            // Large sources are truncated down to multiples of 16, so 1290 by 725 becomes 1280 by
            // 720.
            longSideRounded = maxDimension / 16 * 16
            shortSideRounded = minDimension / 16 * 16
        }
        return VideoDimension(longSideRounded, shortSideRounded, shortSideRounded, longSideRounded, fps)
    }
}
