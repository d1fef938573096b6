/*
 * Declares how foreground services report starting and stopping, and how listeners hear of
 * foreground state changes.
 */
package ellevio.classes

import android.app.Service

interface Foreground {
  val isForeground: Boolean
  fun addListener(listener: Listener)
  fun removeListener(listener: Listener)
  fun onStartForegroundService(service: Service)
  fun onStopForegroundService(service: Service)

  interface Listener {
    fun onBecameForeground()
    fun onBecameBackground()
  }
}
