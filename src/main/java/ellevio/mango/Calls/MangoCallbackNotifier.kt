/*
 * Relays each MangoCalls.Listener callback to every listener held by the Listeners base, so one
 * object can stand in for many listeners.
 */
package ellevio.mango.Calls

import ellevio.classes.Listeners
import ellevio.http.QueueEndpoint

class MangoCallbackNotifier : Listeners<MangoCalls.Listener>(), MangoCalls.Listener {
  override fun onError(action: QueueEndpoint, error: Throwable) =
    __listeners.forEach { listener -> listener.onError(action, error) }

  override fun onCallback(action: QueueEndpoint, commandId: String) =
    __listeners.forEach { listener -> listener.onCallback(action, commandId) }

  override fun onConferenceUpdated(groupCall: MangoCalls.GroupCall) =
    __listeners.forEach { listener -> listener.onConferenceUpdated(groupCall) }

  override fun onConferenceMemberAdded(groupCall: MangoCalls.GroupCall, member: String) =
    __listeners.forEach { listener -> listener.onConferenceMemberAdded(groupCall, member) }

  /**
   * Overriding the interface's empty default is what lets flip successes reach registered
   * listeners.
   */
  override fun onFlipSuccess(number: String) =
    __listeners.forEach { listener -> listener.onFlipSuccess(number) }
}
