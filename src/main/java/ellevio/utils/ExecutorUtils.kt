/*
 * Stops executors in two timed stages, and posts Runnables to handlers or views with debounce,
 * where posting again drops any pending copy.
 */
package ellevio.utils

import android.os.Handler
import android.view.View
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

/**
 * Returns true if tasks finish within the first wait; otherwise it interrupts them and returns
 * whether they finish within the second wait.
 */
fun ExecutorService.shutdownAndAwaitTermination(awaitTimeoutMs: Long, forceStopTimeoutMs: Long): Boolean {
    shutdown();

    return try {
        if (!awaitTermination(awaitTimeoutMs, TimeUnit.MILLISECONDS)) {
            shutdownNow()
            awaitTermination(forceStopTimeoutMs, TimeUnit.MILLISECONDS)
        } else {
            true
        }
    } catch (_: InterruptedException) {
        // If interrupted while waiting, it forces shutdown and reports false.
        shutdownNow()
        Thread.currentThread().interrupt() // restore the interrupt flag of the current thread
        false
    }
}

fun Handler.postDebounced(r: Runnable, debounceDelay: Long): Boolean {
    removeCallbacks(r)
    return postDelayed(r, debounceDelay)
}

fun View.postDebounced(r: Runnable, debounceDelay: Long): Boolean {
    removeCallbacks(r)
    return postDelayed(r, debounceDelay)
}

fun View.postDelayed(delay: Long, r: Runnable): Boolean {
    return postDelayed(r, delay)
}
