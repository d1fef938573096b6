/*
 * Holds a set of listeners that can change during iteration: CopyOnWriteArraySet iterates over a
 * snapshot and ignores duplicate adds.
 */
package ellevio.classes

import java.util.concurrent.CopyOnWriteArraySet

open class Listeners<T> {
    val __listeners = CopyOnWriteArraySet<T>()

    /** The same set, under the name some subclasses use. */
    val _listeners: CopyOnWriteArraySet<T> get() = __listeners

    val isEmpty: Boolean get() = __listeners.isEmpty()
    val hasNoListeners: Boolean get() = __listeners.isEmpty()

    fun addListener(listener: T) {
        __listeners.add(listener)
    }

    fun removeListener(listener: T) {
        __listeners.remove(listener)
    }

    /**
     * These inline functions reach __listeners, which must be public for a public inline function
     * to use it.
     */
    inline fun forEach(action: (T) -> Unit) = __listeners.forEach(action)

    inline fun notify(action: T.() -> Unit) {
        __listeners.forEach {it.action()}
    }

}
