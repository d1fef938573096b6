/*
 * Forwards start and end events to each listener held in the inherited __listeners collection.
 */
package ellevio.classes

class ApplicationLifecycleNotifier : Listeners<ApplicationLifecycle.Listener>() {
    fun notifyStart() {
        for (listener in __listeners) listener.onStart()
    }

    fun notifyEnd() {
        for (listener in __listeners) {
            listener.onEnd()
        }
    }
}
