/*
 * Contract exposing a running flag and listeners for start and end events.
 */
package ellevio.classes

interface ApplicationLifecycle {
    interface Listener {
        fun onStart()
        fun onEnd()
    }

    val isRunning: Boolean
    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)
}
