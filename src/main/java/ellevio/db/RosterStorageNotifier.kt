/*
 * Sends roster events to every registered listener: a whole-roster replacement, one contact added
 * or changed, or one contact removed. Each method calls the callback of the same name on each
 * listener, in __listeners iteration order.
 */
package ellevio.db

import ellevio.classes.Listeners
import ellevio.messenger.RosterContact
import ellevio.messenger.RosterStorage

public class RosterStorageNotifier : Listeners<RosterStorage.Listener>() {

  public fun notifyRosterChanged(roster: Map<String, RosterContact>) {
    __listeners.forEach {
      with(it) {
        onRosterChanged(roster)
      }
    }
  }

  public fun notifyRosterContactChanged(contact: RosterContact) {
    __listeners.forEach {
      with(it) {
        onRosterContactChanged(contact)
      }
    }
  }

  public fun notifyRosterContactRemoved(account: String) {
    __listeners.forEach {
      with(it) {
        onRosterContactRemoved(account)
      }
    }
  }
}
