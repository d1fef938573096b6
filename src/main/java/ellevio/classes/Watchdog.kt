/*
 * Runs a heartbeat on its own HandlerThread. Each restart waits the period minus five seconds,
 * runs heartBeatTask, and arms watchdogTask five seconds later. A later heartbeat() or start
 * clears the pending watchdogTask. A fair lock guards the running flag and timestamps shared by
 * callers and the worker thread.
 */
package ellevio.classes

import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock

import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock

import ellevio.singletons.Log

class Watchdog(
    val periodMillis: Long,
    private val heartBeatTask: Runnable,
    private val watchdogTask: Runnable
) {
    companion object {
        private val TAG = javaClass.simpleName
        private const val TIMEOUT_MS: Long = 5000
    }

    private var standbyDetectorTS: Long = System.currentTimeMillis()
    private var heartBeatDueTS: Long = 0
    private val workerHandler: Handler
    private val mutex = ReentrantLock(true)

    @Volatile
    var running = false

    init {
        HandlerThread(TAG).run {
            start()
            workerHandler = Handler(looper)
        }
    }

    fun start(restart: Boolean = false) {
        mutex.withLock {
            // Without restart, a second start while running keeps the current schedule.
            if (!running || restart) {
                Log.d(TAG, "#watchdog: started, ${running}")
                running = true
                restart(periodMillis)
            }
        }
    }

    fun stop() {
        mutex.withLock {
            Log.d(TAG, "#watchdog: stopped")
            running = false
            with(workerHandler) {
                removeCallbacks(internalHeartBeatTask)
                removeCallbacks(watchdogTask)
            }
        }
    }

    /**
     * Sets running and schedules the heartbeat with no delay.
     */
    fun probeNow() {
        mutex.withLock {
            running = true
            restart(0)
        }
    }

    fun heartbeat() {
        mutex.withLock { restart(periodMillis) }
    }

    private fun restart(period: Long) {
        workerHandler.removeCallbacks(internalHeartBeatTask)
        workerHandler.removeCallbacks(watchdogTask)
        if (!running) return
        // With a period of 30000 the heartbeat fires after 25000 ms; any period of 5000 or less
        // fires at once.
        val timeout = (period - TIMEOUT_MS).coerceAtLeast(0)
        standbyDetectorTS = System.currentTimeMillis()
        heartBeatDueTS = SystemClock.uptimeMillis() + timeout
        workerHandler.postDelayed(internalHeartBeatTask, timeout)
    }

    private val internalHeartBeatTask: Runnable = Runnable {
        mutex.withLock {
            // Skips a run after stop, or one that fires before heartBeatDueTS.
            if (!running || SystemClock.uptimeMillis() < heartBeatDueTS) return@Runnable
            // Wall-clock time since the restart, compared in the log with uptime-based scheduling,
            // which does not advance during deep sleep.
            val delta = System.currentTimeMillis() - standbyDetectorTS
            Log.d(TAG, "#watchdog: heartbeat delta=$delta, timeout=$TIMEOUT_MS")
            with(workerHandler) {
                removeCallbacks(watchdogTask)
                postDelayed(watchdogTask, TIMEOUT_MS)
            }
        }
        // Runs outside the lock, on the worker thread.
        heartBeatTask.run()
    }
}
