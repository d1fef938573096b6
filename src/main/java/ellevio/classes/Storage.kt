/*
 * Base for stores that pass listener add and remove calls to their notifier and can erase all
 * their data.
 */
package ellevio.classes

abstract class Storage<Interface, Listener: Listeners<Interface>>(val notifier: Listener) {
	open fun addListener(listener: Interface) {
		notifier.addListener(listener)
	}

	open fun removeListener(listener: Interface) {
		notifier.removeListener(listener)
	}

	abstract fun eraseAll()
}
