package ellevio.classes

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.PowerManager
import ellevio.singletons.Log

open class ProximityListener(context: Context)
{
	private val sensor: Sensor?
	private val sensorMaxRange: Float
	private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
	var isNear = false
		private set
	private var wakeLock: PowerManager.WakeLock? = null

	init
	{
		sensor = sensorManager?.getDefaultSensor(Sensor.TYPE_PROXIMITY)
		sensorMaxRange = sensor?.maximumRange ?: 1f

		val wakeLockFlag = try
		{
			// If the constant cannot be read, the flag becomes -1 and no wake lock is created.
			PowerManager::class.java.javaClass.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null)
		}
		catch (e: Throwable)
		{
			try
			{
				PowerManager::class.java.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null)
			}
			catch (e1: Throwable)
			{
				Log.e(TAG, "#proximity failed - ${e1.message}")
				-1
			}
		}
		// Without a wake lock, setting enabled is a no-op, so enabled stays false.
		if (wakeLockFlag != -1) wakeLock = (context.getSystemService(Context.POWER_SERVICE) as PowerManager).newWakeLock(wakeLockFlag, "$TAG:ProximityListener")
	}

	var enabled = false
		set(value)
		{
			synchronized(this) {
				// With no sensor manager or wake lock, this setter returns early and enabled keeps
				// its old value.
				val sensorManager = sensorManager ?: return
				val wakeLock = wakeLock ?: return
				if (value == field)
				{
					Log.d(TAG, "#proximity already enabled=$value")
					return
				}
				Log.d(TAG, "#proximity enabled=$value")
				field = value
				if (value) sensorManager.registerListener(mSensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
				else
				{
					sensorManager.unregisterListener(mSensorListener)
					// Only disabling releases the lock; a later far reading does not.
					if (wakeLock.isHeld) wakeLock.release()
				}
			}
		}

	open fun onProximityChanged(isNear: Boolean) {}

	private var mSensorListener:SensorEventListener = object : SensorEventListener {
		override fun onAccuracyChanged(sensor: Sensor, accuracy: Int)
		{
		}

		override fun onSensorChanged(event: SensorEvent)
		{
			Log.d(TAG, "#proximity - event: ${event.values[0]}")
			val sensorManager = sensorManager ?: return
			val wakeLock = wakeLock ?: return
			// Any reading below the sensor's maximum range counts as near; with no sensor the
			// range defaults to 1.
			isNear = event.values[0] < sensorMaxRange

			if (isNear && !wakeLock.isHeld) wakeLock.acquire()
			onProximityChanged(isNear)
		}
	}

	companion object
	{
		private const val TAG = "ProximityListener"
	}
}
