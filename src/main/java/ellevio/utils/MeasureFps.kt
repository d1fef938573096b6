/*
 * Frame timer: start and stop bracket each frame. Once interval milliseconds have passed since the
 * last report, start logs the frame rate and the min, max and last frame times in nanoseconds,
 * then resets the counters.
 */
package ellevio.utils

import ellevio.singletons.Log

class MeasureFps(val interval: Long) {
    private var frameNs = 0L
    private var startTs = 0L
    private var minTime = 0L
    private var maxTime = 0L
    private var lastTime = 0L
    private var framesCount = 0

    fun start(prefix: String) {
        val ts = System.currentTimeMillis()
        if (ts - startTs > interval) {
            if (framesCount > 0) {
                // Frame count scaled by the interval in ms, e.g. 120 frames over 2000 ms gives 60
                // fps.
                Log.d("Measure", "%s %d fps, min: %,d, max: %,d, last: %,d".format(prefix, framesCount*1000 / interval, minTime, maxTime, lastTime))
            }

            startTs = ts
            framesCount = 0
            minTime = Long.MAX_VALUE
            maxTime = 0
        }
        frameNs = System.nanoTime()
    }

    fun stop() {
        var time = System.nanoTime() - frameNs
        lastTime = time
        if (minTime > time) {
            minTime = time
        }
        if (maxTime < time) {
            maxTime = time
        }
        framesCount += 1
    }
}
