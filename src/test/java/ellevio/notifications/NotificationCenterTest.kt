/*
 * Posts one event notification through the shared notificationCenter and polls the shadow
 * NotificationManager until it appears. It then checks the title, the text, the content intent and
 * the channel. The notification is looked up by tag "42", the Long id passed to
 * showEventNotification, with notification id 0.
 */
package ellevio.notifications

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** An event notification (as a push about a new device posts it) through the app's NotificationCenter. */
@RunWith(RobolectricTestRunner::class)
class NotificationCenterTest {

    @Test
    fun eventNotificationIsPostedOnItsChannel() {
        val app = RuntimeEnvironment.getApplication()
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Passes the N11_SYSTEM type, the title, the text, the 42L id and an intent that opens the
        // device list.
        notificationCenter.showEventNotification(NotificationType.N11_SYSTEM, "Pixel 9", "A new device was added",
            42L, notificationCenter.buildOpenDeviceListIntent())

        // Posting is not awaited directly. The main looper is drained, then the test sleeps 20 ms
        // between lookups for up to 10 seconds. If nothing appears in that time, assertNotNull
        // fails.
        val until = System.currentTimeMillis() + 10_000
        var posted: Notification? = null
        while (posted == null && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
            posted = shadowOf(manager).getNotification("42", 0)
        }
        assertNotNull(posted)
        assertEquals("Pixel 9", posted!!.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("A new device was added", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertNotNull(posted.contentIntent)
        // The channel is the type's own one, created with it.
        assertTrue(posted.channelId.startsWith("N11_SYSTEM."))
        // The channel must already exist in the manager, not merely be named on the notification.
        assertNotNull(manager.getNotificationChannel(posted.channelId))
    }
}
