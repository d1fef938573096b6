/*
 * Reports near and far changes from the default proximity sensor to one listener at a time. start
 * registers the internal sensor listener and keeps the caller's listener only if registration
 * succeeds. On a device without a proximity sensor the object stays idle, and a later start can
 * try again. Each reading counts as near when it is below the sensor's maximum range, and the
 * listener hears only transitions. stop drops the listener and unregisters, and isNear keeps its
 * last value.
 */
package ellevio.audio2.sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import ellevio.singletons.Log

class ProximitySensor(private val context: Context) {

    var isNear: Boolean = false
        private set

    fun start(listener: Listener) {
        // A second start while active is ignored, and the first listener is kept.
        if (this.listener != null) { // already listening
            return
        }

        // Wire up the proximity sensor
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager?
        val sensor = sm?.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        if (sensor != null && sm != null && sm.registerListener(
                sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL
            )
        ) {
            this.listener = listener
        }
    }

    fun stop() {
        if (this.listener != null) {
            this.listener = null
            (context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager?)
                ?.unregisterListener(sensorListener)
        }
    }

    /**
     * Non-null exactly while the sensor listener is registered, so it also serves as the started
     * flag.
     */
    private var listener: Listener? = null

    private val sensorListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            event.sensor?.also { s ->
                val v = event.values[0]
                Log.d(TAG, "#onSensorChanged: $v, name: ${s.name}")

                // isNear starts false, so a first far reading is not reported and a first near
                // reading is.
                val oldNear = isNear
                // The comparison is strictly less-than: with maximumRange 5.0, a reading of 0.0 is
                // near and 5.0 is far.
                isNear = v < s.maximumRange
                if (isNear != oldNear) {
                    listener?.onChanged(isNear)
                }
            }
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
            // do nothing
        }
    }

    fun interface Listener {
        fun onChanged(isNear: Boolean)
    }

    companion object {
        private val TAG = "audio.ProximitySensor"
    }
}
