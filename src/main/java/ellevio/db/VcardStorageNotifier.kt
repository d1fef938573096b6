/*
 * Passes each vcard change, with its account and its old and new values, to every registered
 * listener in turn.
 */
package ellevio.db

import ellevio.classes.Listeners
import ellevio.messenger.Vcard
import ellevio.messenger.VcardStorage

class VcardStorageNotifier : Listeners<VcardStorage.Listener>() {

    fun notifyVcardChanged(account: String, old: Vcard, new: Vcard) {
        for (listener in __listeners) {
            listener.onVcardChanged(account, old, new)
        }
    }
}
