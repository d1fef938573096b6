/*
 * Checks that a picture picked from the gallery reaches Bob as an image message. A seeded
 * stubserver back end is started and the main screen and Bob's chat are opened against it. Tapping
 * the gallery button starts an activity for result, which the test answers with a freshly written
 * PNG's file URI. It then keeps tapping send until the back end's private chat holds an "image"
 * message. The finally block deauthorizes and stops both servers whether or not the test passed.
 */
package com.pelmebex.talker.main.details.chat

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import com.pelmebex.talker.R
import ellevio.mango.await
import ellevio.mango.tapAttachButton
import ellevio.mango.openChatScreen
import ellevio.mango.openMainScreen
import ellevio.messenger.AuthStorage
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * The attachments sheet's gallery button opens the system's media picker; the picture picked there
 * is sent to Bob as an image message, with its preview, at the back-end stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatGalleryImageTest {
    private val bobId = "502@users.messenger.example"

    @Test
    fun pictureFromTheGalleryIsSent() {
        val backend = stubserver.BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        try {
            shadowOf(main.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            val chat = openChatScreen(main, bobId)
            tapAttachButton(chat, R.id.button_gallery)

            val pick = shadowOf(main).nextStartedActivityForResult
            val picture = File.createTempFile("photo", ".png").apply { deleteOnExit() }
            // A real 200x100 RGB image encoded as PNG gives the app a decodable picture rather
            // than arbitrary bytes.
            ImageIO.write(BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", picture)
            // Dispatching through the registry with the started request's code hands the result to
            // the launcher that began the pick.
            main.activityResultRegistry.dispatchResult(pick.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))

            val private = backend.state.chats.first { it.members.contains(bobId) && it.type == stubserver.BackendState.PRIVATE }
            await {
                // Each poll clicks send only while the button is shown, and polling ends as soon
                // as an "image" message appears at the back end.
                chat.requireView().findViewById<View>(R.id.send_button)?.takeIf { it.isShown }?.performClick()
                private.messages.any { it.type == "image" }
            }
        } finally {
            Injekt.get<AuthStorage>().deauthorize(false)
            standIn.stop()
            backend.stop()
        }
    }

}
