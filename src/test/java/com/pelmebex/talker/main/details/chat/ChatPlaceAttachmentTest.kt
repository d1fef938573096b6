package com.pelmebex.talker.main.details.chat

import android.Manifest
import android.app.Activity
import android.content.Intent
import com.pelmebex.talker.R
import ellevio.geo.PlacePickActivity
import ellevio.mango.await
import ellevio.mango.tapAttachButton
import ellevio.mango.openChatScreen
import ellevio.mango.openMainScreen
import ellevio.mango.textView
import ellevio.messenger.AuthStorage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Alice sends a place to Bob: the attachments sheet's place button opens PlacePickActivity (its own
 * search is PlaceScreensTest's), and the place it hands back is sent as a location message that
 * reaches the back-end stand-in and shows in the chat.
 */
@RunWith(RobolectricTestRunner::class)
class ChatPlaceAttachmentTest {
    private val bobId = "502@users.messenger.example"

    @Test
    fun placeSent() {
        val backend = stubserver.BackendServer().seed().start()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val (standIn, main) = openMainScreen(backend)
        try {
            val chat = openChatScreen(main, bobId)
            await { textView(chat.requireView(), "Great, see you then.") != null }

            tapAttachButton(chat, R.id.button_location)
            val pick = shadowOf(main).nextStartedActivityForResult
            assertEquals(PlacePickActivity::class.java.name, pick.intent.component?.className)
            // the picker's answer, as its doPick writes it
            val place = """{"geometry":{"location":{"lat":55.7539,"lng":37.6208}},"name":"Red Square","formatted_address":"Moscow, 109012"}"""
            shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra("selected_place", place))

            val private = backend.state.chats.first { it.members.contains(bobId) && it.type == stubserver.BackendState.PRIVATE }
            await { private.messages.any { it.type == "geoposition" } }
            assertEquals(true, private.messages.first { it.type == "geoposition" }.payload.toString().contains("Red Square"))
            await { textView(chat.requireView(), "Red Square") != null }
        } finally {
            Injekt.get<AuthStorage>().deauthorize(false)
            standIn.stop()
            backend.stop()
        }
    }

}
