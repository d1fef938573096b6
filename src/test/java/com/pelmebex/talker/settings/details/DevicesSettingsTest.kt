/*
 * Checks the new-device flow end to end against a seeded stub backend. A second device is
 * registered for alice over HTTP, and its push is fed to FirebasePushService. The test waits for
 * the notification titled with that device's name and builds SettingsActivity from the
 * notification's intent. It then checks this device's own row and deauthorizes the new one through
 * its context menu and confirmation dialog. Finally it waits until both the backend's device list
 * and the page no longer have it.
 */
package com.pelmebex.talker.settings.details

import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.messaging.RemoteMessage
import com.pelmebex.talker.R
import com.pelmebex.talker.settings.SettingsActivity
import com.pelmebex.talker.settings.idle
import com.pelmebex.talker.settings.shownText
import ellevio.mango.await
import ellevio.mango.openMainScreen
import ellevio.push.FirebasePushService
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.devicePush

/**
 * Alice signs in on a second device: its push raises the new-device notification, whose tap opens the devices page
 * (SettingsActivity on DEVICES), which lists it below this device's own row; deauthorized from its menu, it is gone at the back-end stand-in and from the page.
 */
@RunWith(RobolectricTestRunner::class)
class DevicesSettingsTest {
    /**
     * Recipient id passed to devicePush when building the push payload.
     */
    private val alice = "501@users.messenger.example"

    @Test
    fun newDeviceNotificationOpensTheListAndTheDeviceIsDeauthorized() {
        // Creates androidx.startup's provider so its registered initializers run before the push
        // service below is built.
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider::class.java)
        val backend = stubserver.BackendServer().seed().start()
        // The first value of the pair is the harness that the finally block stops.
        val (standIn, main) = openMainScreen(backend)
        try {
            (URL(backend.apiBase + "/register?deviceId=laptop-7&deviceName=Laptop&os=Linux").openConnection() as HttpURLConnection).run {
                // HTTP Basic credentials are the Base64 of "user:password", so this registers the
                // device under alice's login.
                setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:alice-pass".toByteArray()))
                // Reading the body waits for the request to complete, so laptop-7 exists at the
                // backend before the push names it.
                inputStream.readBytes()
            }
            Robolectric.buildService(FirebasePushService::class.java).create().get()
                .onMessageReceived(RemoteMessage(mapOf("message" to backend.devicePush(alice, "laptop-7")), from = "push-sender"))
            // The shadow exposes every notification posted so far, which the test searches by
            // title.
            val manager = shadowOf(main.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            // The notification is posted asynchronously; its title must equal the deviceName sent
            // to /register.
            await { manager.allNotifications.any { it.extras.getCharSequence("android.title")?.toString() == "Laptop" } }
            val notification = manager.allNotifications.first { it.extras.getCharSequence("android.title")?.toString() == "Laptop" }

            // savedIntent is the Intent the notification's PendingIntent would launch, so building
            // the activity with it reproduces the tap.
            val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(notification.contentIntent).savedIntent).setup().get()
            idle()
            assertTrue(settings.navigation.detailsFragment is DevicesFragment)
            // The row text joins the registered deviceName and os, so "Laptop" and "Linux" give
            // "Laptop, Linux".
            await { shownText(settings.window.decorView, "Laptop, Linux") != null }
            // This device's own row (the harness's /register, no model given), its title above its subtitle
            val own = shownText(settings.window.decorView, "Unknown device")!!
            assertTrue(own.top < (own.parent as View).findViewById<View>(R.id.subtitleView).top)
            // shown online now, not with the last-seen date of its sign-in
            val ownRow = own.parent.parent as View
            // A hidden valueView means no last-seen text is shown for this device.
            assertFalse(ownRow.findViewById<View>(R.id.valueView).isShown)
            assertEquals(R.drawable.devices_status_online, shadowOf(ownRow.findViewById<ImageView>(R.id.rightIcon).drawable).createdFromResId)

            shownText(settings.window.decorView, "Laptop, Linux")!!.showContextMenu()
            idle()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Read under the state lock; passes only once laptop-7 is missing from alice's account
            // devices.
            await { backend.state.locked { "laptop-7" !in backend.state.accountByUser("alice")!!.devices } }
            await { shownText(settings.window.decorView, "Laptop, Linux") == null }
        } finally {
            // Runs even if an assertion fails, so the main screen harness is always stopped.
            standIn.stop()
        }
    }
}
