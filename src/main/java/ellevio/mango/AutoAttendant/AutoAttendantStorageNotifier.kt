/*
 * Relays each AutoAttendant.Listener callback to every listener held by the Listeners base.
 * Because it is itself a Listener, it can be registered wherever one listener is expected and fan
 * updates, melody results and errors out to many.
 */
package ellevio.mango.AutoAttendant

import java.io.File

import ellevio.classes.Listeners

class AutoAttendantStorageNotifier : Listeners<AutoAttendant.Listener>(), AutoAttendant.Listener {
  override fun onUpdate(data: AAData) =
    __listeners.forEach { listener -> listener.onUpdate(data) }

  override fun onUpdateMelodies(data: AAData) =
    __listeners.forEach { listener -> listener.onUpdateMelodies(data) }

  /**
   * file may be null and is passed on as is.
   */
  override fun onGotFile(melody: AAData.Melody, file: File?) =
    __listeners.forEach { listener -> listener.onGotFile(melody, file) }

  override fun onError(error: Throwable) =
    __listeners.forEach { listener -> listener.onError(error) }
}
