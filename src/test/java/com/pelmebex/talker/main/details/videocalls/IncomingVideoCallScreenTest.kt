package com.pelmebex.talker.main.details.videocalls

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.view.View
import ellevio.mango.await
import ellevio.mango.openMainScreen
import ellevio.mango.vkcalls.VideoCalls
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.pelmebex.talker.R
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Bob's video-call invites reach alice's app through the back-end stand-in: the first rings on the
 * incoming screen, which declines it; the second is answered from its notification, joins the call and
 * clears the notification.
 */
@RunWith(RobolectricTestRunner::class)
class IncomingVideoCallScreenTest {
    @Test
    fun anInviteIsDeclinedThenOneIsAnswered() {
        val backend = stubserver.BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        try {
            val app = RuntimeEnvironment.getApplication()
            // issueTokens returns a pair, and its first element is sent as Bob's X-AUTH-TOKEN.
            val bobToken = backend.state.issueTokens(backend.state.account("502@users.messenger.example")!!).first
            // bob's device: a new conference, and an invite of alice (abonent 501) to it
            fun bob(path: String, body: String) = (URL(backend.vksBase + path).openConnection() as HttpURLConnection).run {
                requestMethod = "POST"; doOutput = true
                setRequestProperty("X-AUTH-TOKEN", bobToken); setRequestProperty("Content-Type", "application/json")
                // The body is written before inputStream is read, which sends the request and
                // waits for the reply.
                outputStream.use { it.write(body.toByteArray()) }
                Json.parseToJsonElement(inputStream.readBytes().decodeToString()).jsonObject["data"]!!.jsonObject
            }
            // The shadow NotificationManager lists the app's posted notifications for the checks
            // below.
            val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
            fun ring(): Pair<String, Notification> {
                // The access key is taken from the new conference's joinUrl, using the same parser
                // the app uses.
                val key = VideoCalls.accessKeyFromJoinUrl(bob("/vks/v1/conference/create", "{}")["joinUrl"]!!.jsonPrimitive.content)!!
                bob("/vks/v1/conference/invite", """{"accessKey":"$key","ids":["501"]}""")
                // A full-screen intent together with CATEGORY_CALL marks the ringing notification,
                // and the same filter picks it out on the next line.
                await { notifications.allNotifications.any { it.fullScreenIntent != null && it.category == Notification.CATEGORY_CALL } }
                return key to notifications.allNotifications.first { it.fullScreenIntent != null && it.category == Notification.CATEGORY_CALL }
            }
            // The permissions are granted once, before any call screen is built.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)

            // the full-screen intent shows the incoming screen with bob's name; decline ends the ringing
            val (_, first) = ring()
            // savedIntent is the intent wrapped by the notification's full-screen PendingIntent,
            // and the incoming screen is built from it.
            val incoming = Robolectric.buildActivity(IncomingVideoCallActivity::class.java, shadowOf(first.fullScreenIntent).savedIntent).setup().get()
            await { incoming.findViewById<android.widget.TextView>(R.id.caller).text.toString() == "Bob Ivanov" }
            incoming.findViewById<View>(R.id.decline).performClick()
            // Declining must finish the screen and leave no call-category notification at all.
            await { incoming.isFinishing && notifications.allNotifications.none { it.category == Notification.CATEGORY_CALL } }

            // the next invite's answer action joins the conference on the call screen
            val (key, second) = ring()
            // The answer action is found by its title, the sip_connect string.
            val answer = second.actions.first { it.title.toString() == app.getString(R.string.sip_connect) }
            Robolectric.buildActivity(IncomingVideoCallActivity::class.java, shadowOf(answer.actionIntent).savedIntent).setup().get()
            var screen: android.content.Intent? = null
            // Each poll drains the started intents and keeps only the first one for
            // VideoCallActivity.
            await { screen = screen ?: generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == VideoCallActivity::class.java.name }; screen != null }
            Robolectric.buildActivity(VideoCallActivity::class.java, screen).setup().get()
            val videoCalls = Injekt.get<VideoCalls>()
            await { videoCalls.activeCall != null }
            // The joined call's access key must be that of the second conference, not the declined
            // first one.
            assertEquals(key, videoCalls.activeCall!!.parameters.callId.accessKey)
            val conference = backend.state.conferences.single { it.accessKey == key }
            assertEquals(1, conference.participants.size)
            // the answer leaves no ringing notification, well before the invite's minute runs out
            fun ringing() = notifications.allNotifications.any { it.fullScreenIntent != null && it.category == Notification.CATEGORY_CALL }
            val answered = System.currentTimeMillis()
            // The wait ends when no ringing notification remains or 5000 ms have passed since the
            // answer. The assertion then fails only if one lingers past those 5 s.
            await { !ringing() || System.currentTimeMillis() - answered > 5_000 }
            assertFalse(ringing())
        } finally {
            standIn.stop()
            backend.stop()
        }
    }
}
