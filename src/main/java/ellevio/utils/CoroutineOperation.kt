/*
 * Runs coroutines on a fresh main scope and keeps a reference to the current one, so callers can
 * ask whether it is still running or cancel it.
 */
package ellevio.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import ellevio.singletons.Log

/**
 * Keeps a single job: launching a new one cancels the previous one.
 */
class CoroutineOperation {

    private @Volatile var job: Job? = null

    fun isActive() = (job?.isActive ?: false)

    fun launchOnMain(block: suspend CoroutineScope.() -> Unit) {
        try {
            job?.cancel()
        } catch (err: Throwable) {
            Log.e(getNameTag(this::class), err)
        }

        // Started lazily so the field and the completion hook are in place before the block runs.
        val newJob = MainScope().launch (start = CoroutineStart.LAZY, block = block)

        job = newJob
        newJob.invokeOnCompletion {
            // Clears the field only if no newer job has replaced it in the meantime.
            if (job == newJob) {
                job = null
            }
        }

        newJob.start()
        newJob.invokeOnCompletion {

        }
    }

    fun cancel() {
        try {
            job?.cancel()
        } catch (err: Throwable) {
            Log.e(getNameTag(this::class), err)
        }
    }
}
