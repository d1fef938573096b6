/*
 * Replays a fixed cycle of four network states to registered listeners on the given Handler's
 * thread. Each one-shot Timer task only posts to the handler, and the posted block emits, advances
 * stateIndex and schedules the next task, so stateIndex is touched only on the handler thread.
 */
package ru.ok.android.webrtc.mediaadaptation

import android.os.Handler
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CopyOnWriteArrayList

class PeriodicalNetworkStateProvider(private val handler: Handler) : NetworkStateProvider {

    private val listeners: MutableList<NetworkStateListener> = CopyOnWriteArrayList()
    private val timer: Timer = Timer()
    @Volatile
    private var released = false
    private var stateIndex = 0

    /**
     * Emitted in this order, wrapping back to the first entry after the fourth.
     */
    private val states: Array<MediaAdaptationController.NetworkState> = arrayOf(
        MediaAdaptationController.NetworkState(125.0, 0.05),
        MediaAdaptationController.NetworkState(1001.0, 1.0),
        MediaAdaptationController.NetworkState(125.0, 0.05),
        MediaAdaptationController.NetworkState(10.0, 0.0)
    )

    init {
        // The first state is emitted 20 s after construction.
        scheduleNext(syncPeriod = 20000L)
    }

    override fun addListener(listener: NetworkStateListener) {
        // Skipping duplicates keeps a listener from being notified twice per state.
        if (listeners.contains(listener)) {
            return
        }

        listeners.add(listener)
    }

    override fun removeListener(listener: NetworkStateListener) {
        listeners.remove(listener)
    }

    override fun release() {
        released = true
        timer.cancel()
    }

    // Emits the current state on the handler thread, then cycles to the next one
    private fun scheduleNext(syncPeriod: Long) {
        timer.schedule(object : TimerTask() {
            override fun run() {
                handler.post {
                    // Blocks already posted to the handler still run after release, so the flag
                    // stops them from emitting or rescheduling.
                    if (released) {
                        return@post
                    }
                    val state = states[stateIndex]
                    listeners.forEach { listener ->
                        listener.onNetworkStateChanged(state)
                    }
                    stateIndex++
                    if (stateIndex > 3) {
                        stateIndex = 0
                    }

                    // The delay depends on which state comes next. After state 2 is emitted,
                    // stateIndex becomes 3 and state 3 arrives 32 s later. Every other gap is 10
                    // s.
                    when (stateIndex) {
                        0 -> scheduleNext(10000L)
                        1 -> scheduleNext(10000L)
                        2 -> scheduleNext(10000L)
                        else -> scheduleNext(32000L)
                    }
                }
            }
        }, syncPeriod)
    }
}
