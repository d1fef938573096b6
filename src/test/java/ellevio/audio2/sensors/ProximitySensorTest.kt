package ellevio.audio2.sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** The proximity sensor the voice players listen to: near below the sensor's range, told only on a change, silent once stopped. */
@RunWith(RobolectricTestRunner::class)
class ProximitySensorTest {
    @Test
    fun tellsNearAndFarWhileStarted() {
        val app = RuntimeEnvironment.getApplication()
        val sm = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        val sensor = ProximitySensor(app)
        val heard = mutableListOf<Boolean>()
        // without a proximity sensor nothing registers
        sensor.start { heard += it }
        assertTrue(sm.listeners.isEmpty())

        val proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY).also { shadowOf(it).setMaximumRange(5f) }
        sm.addSensor(proximity)
        sensor.start { heard += it }
        sensor.start { heard += !it } // a second start keeps the first listener
        for (v in listOf(0f, 1f, 5f, 0f)) sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, floatArrayOf(v)).build())
        assertEquals(listOf(true, false, true), heard)

        sensor.stop()
        assertTrue(sm.listeners.isEmpty())
    }
}
