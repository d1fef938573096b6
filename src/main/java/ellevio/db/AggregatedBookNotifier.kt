/*
 * Delivers a contact change to each registered AggregatedBook.Listener on the calling thread;
 * AggregatedBookImpl calls it only from UI-thread posts.
 */
package ellevio.db

import ellevio.classes.Listeners
import ellevio.messenger.AggregatedBook
import ellevio.messenger.AggregatedContact

class AggregatedBookNotifier : Listeners<AggregatedBook.Listener>() {
    fun notifyContactChanged(normalizedNumber: String, contact: AggregatedContact) {
        for (one in _listeners) one.onContactChanged(normalizedNumber, contact)
    }
}
