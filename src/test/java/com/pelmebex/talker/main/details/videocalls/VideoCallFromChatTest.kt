package com.pelmebex.talker.main.details.videocalls

import android.Manifest
import androidx.appcompat.widget.Toolbar
import com.pelmebex.talker.R
import ellevio.config
import ellevio.mango.await
import ellevio.mango.openChatScreen
import ellevio.mango.openMainScreen
import ellevio.mango.vkcalls.VideoCalls
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * A video call from bob's chat: the toolbar's video-call action asks how to join, the call starts on a
 * new link, bob is invited at the back-end stand-in and hears of it from alice, and the call screen joins the
 * conference under alice's name.
 */
@RunWith(RobolectricTestRunner::class)
class VideoCallFromChatTest {
    @Test
    fun aVideoCallStartsFromAChat() {
        val backend = stubserver.BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        try {
            val app = RuntimeEnvironment.getApplication()
            // the product's features have come (video calls on) before the chat is opened
            await { config.serverToggles.useVkCalls }
            val chat = openChatScreen(main, "502@users.messenger.example")
            val toolbar = main.findViewById<Toolbar>(R.id.toolbar_details)
            await { toolbar.menu.findItem(R.id.action_videocall)?.isVisible == true }
            toolbar.menu.findItem(R.id.action_videocall).actionView!!.performClick()
            await { chat.childFragmentManager.fragments.any { it is VideoCallInChatDialog } }
            val dialog = chat.childFragmentManager.fragments.first { it is VideoCallInChatDialog } as VideoCallInChatDialog
            dialog.requireDialog().findViewById<android.view.View>(R.id.join).performClick()

            var screen: android.content.Intent? = null
            await { screen = screen ?: generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == VideoCallActivity::class.java.name }; screen != null }
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
            Robolectric.buildActivity(VideoCallActivity::class.java, screen).setup().get()
            val videoCalls = Injekt.get<VideoCalls>()
            await { videoCalls.activeCall != null }
            val key = videoCalls.activeCall!!.parameters.callId.accessKey
            // the link is new at the stand-in, bob (abonent 502) is invited, and alice has joined under her own name
            assertEquals(mapOf("u#501#" to "Alice Smirnova"), backend.state.locked { backend.state.conferences.single { it.accessKey == key }.participants.toMap() })
            assertEquals(listOf("u#502#"), videoCalls.getInvited(key).keys.map { it.vkId })
            // bob hears of alice's invite to this call (1401)
            val bob = backend.state.accountByUser("bob")!!
            assertEquals(listOf("${backend.state.accountByUser("alice")!!.id} $key"), backend.state.locked {
                backend.state.events.filter { it.recipient == bob.id && it.body["type"]?.jsonPrimitive?.content == "1401" }
                    .map { "${it.body["from"]?.jsonPrimitive?.content} ${it.body["accessKey"]?.jsonPrimitive?.content}" } })
        } finally {
            standIn.stop()
            backend.stop()
        }
    }
}
