/*
 * Base for services that go foreground: it records the service as the current instance and reports
 * starts and stops to the Foreground resolved from Injekt, using the platform call that fits the
 * API level.
 */
package ellevio.classes

import android.app.Notification
import android.app.Service
import android.os.Build
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

abstract class ForegroundService : Service() {
  private fun getListener(): Foreground = Injekt.get()

  override fun onDestroy() {
    // Clears instance only while this service still holds it, so a service that went foreground
    // later stays recorded.
    if (instance === this) instance = null
    getListener().onStopForegroundService(this)
    super.onDestroy()
  }

  fun startForegroundCompat(
    id: Int,
    notification: Notification,
    foregroundServiceType: Int
  ) {
    instance = this
    getListener().onStartForegroundService(this)
    // Passes the service type only above Q.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
      startForeground(id, notification, foregroundServiceType)
    } else {
      startForeground(id, notification)
    }
  }

  fun stopForegroundCompat(removeNotification: Boolean) {
    if (instance === this) instance = null
    getListener().onStopForegroundService(this)
    // From Tiramisu on, REMOVE drops the notification and DETACH keeps it shown after leaving
    // foreground.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      @Suppress("INLINE_FROM_HIGHER_PLATFORM")
      stopForeground(if (removeNotification) STOP_FOREGROUND_REMOVE else STOP_FOREGROUND_DETACH)
    } else {
      @Suppress("DEPRECATION")
      stopForeground(removeNotification)
    }
  }

  companion object {
    /** The service that went foreground last, while it stays there. */
    @Volatile
    var instance: ForegroundService? = null
      private set
  }
}
