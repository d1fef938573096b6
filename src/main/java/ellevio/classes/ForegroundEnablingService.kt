package ellevio.classes

import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import ellevio.utils.generateUniqueInt

class ForegroundEnablingService : Service()
{
	override fun onBind(intent: Intent): IBinder? = null

	/**
	 * Either way this service stops itself at once and, as START_NOT_STICKY, is not restarted by
	 * the system.
	 */
	override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int
	{
		val service = ForegroundService.instance
		if (service != null)
		{
			startForeground(service)
			startForeground(this)
			stopForeground(true)
		}
		stopSelf()
		return START_NOT_STICKY
	}

	companion object
	{
		// Both services post under this one id, so they share a single notification slot.
		private val NOTIFICATION_ID = generateUniqueInt()

		private fun startForeground(service: Service)
		{
			val notification = NotificationCompat.Builder(service, "filetransfer1")
				.setPriority(NotificationCompat.PRIORITY_MIN)
				.build()

			service.startForeground(NOTIFICATION_ID, notification)
		}
	}
}
