/*
 * Forwards HTTP queue callbacks from a background thread to the listener on the main dispatcher,
 * blocking the calling thread until the listener returns. Both callbacks follow the same order:
 * reject a main-looper caller, raise the shared running count, run the listener, then lower the
 * count.
 */
package ellevio.http

import android.os.Looper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import ellevio.singletons.Log

class UiWrapper<T : HttpQueue.Listener>(name: String, listener: T) : ListenerWrapper<T>(name, listener) {

    override fun onRequestSuccess(endpoint: QueueEndpoint, resp: HttpResponse, value: Any?) {
        val tag = "$queueTAG.$thisTAG.onRequestSuccess"

        // runBlocking on Dispatchers.Main from the main thread would block the very thread the
        // listener needs, so a main-looper caller is rejected up front.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw IllegalArgumentException("поток ${this::class.java.simpleName}.$tag совпадает с mainLooper")
        }

        Log.d(queueTAG, "$thisTAG.#onRequestSuccess start [running: $concurrentCount]")
        // The count lives in the companion and is shared by every instance, so updates lock on
        // Companion.
        synchronized(Companion) { concurrentCount++ }

        try {
            runBlocking(Dispatchers.Main) {
                Log.v(queueTAG, "$thisTAG.#onRequestSuccess runBlocking waitingFor")
                listener.onRequestSuccess(endpoint, resp, value)
                Log.v(queueTAG, "$thisTAG.#onRequestSuccess runBlocking ok")
            }
        } finally {
            // In finally, so a listener that throws still has its run taken out of the count.
            synchronized(Companion) { concurrentCount-- }
            Log.d(queueTAG, "$thisTAG.#onRequestSuccess end [running: $concurrentCount]")
        }
    }

    override fun onRequestFail(endpoint: QueueEndpoint, request: HttpRequest, resp: HttpResponse?, error: Throwable): Boolean {
        val tag = "$queueTAG.$thisTAG.onRequestFail"

        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw IllegalArgumentException("поток ${this::class.java.simpleName}.$tag совпадает с mainLooper")
        }

        Log.d(queueTAG, "$thisTAG.#onRequestFail start [running: $concurrentCount]")
        synchronized(Companion) { concurrentCount++ }

        try {
            // The listener's Boolean is handed back to the queue unchanged.
            return runBlocking(Dispatchers.Main) {
                Log.v(queueTAG, "$thisTAG.#onRequestFail runBlocking waitingFor")
                val result = listener.onRequestFail(endpoint, request, resp, error)
                Log.v(queueTAG, "$thisTAG.#onRequestFail runBlocking result = $result")
                result
            }
        } finally {
            synchronized(Companion) { concurrentCount-- }
            Log.d(queueTAG, "$thisTAG.#onRequestFail end [running: $concurrentCount]")
        }
    }

    companion object {
        /**
         * Volatile because the log lines read it outside the lock.
         */
        @Volatile
        private var concurrentCount = 0
    }
}
