package com.pelmebex.talker.main.details.chat

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.View
import com.pelmebex.talker.R
import ellevio.mango.await
import ellevio.mango.tapAttachButton
import ellevio.mango.openChatScreen
import ellevio.mango.openMainScreen
import ellevio.messenger.AuthStorage
import java.io.File
import kotlin.random.Random
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * A video picked through the attachments sheet's gallery button goes through `VideoConverter` (whose
 * FFmpeg stand-in copies it unconverted) and reaches Bob's chat at the back-end stand-in as a video
 * message, its file uploaded to the stand-in's files base.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ChatGalleryVideoTest.CopiedVideoRetriever::class])
class ChatGalleryVideoTest {
    private val bobId = "502@users.messenger.example"

    /** A real retriever reads the file itself, so a byte copy of the picked video (the upload's renamed copy) reads as that video. */
    @Implements(MediaMetadataRetriever::class)
    class CopiedVideoRetriever : ShadowMediaMetadataRetriever() {
        @Implementation
        override fun setDataSource(path: String) {
            super.setDataSource(picked?.takeIf { File(path).isFile && File(path).readBytes().contentEquals(it.readBytes()) }?.path ?: path)
        }
    }

    @Test
    fun videoFromTheGalleryIsSent() {
        val video = File.createTempFile("clip", ".mp4").apply { deleteOnExit(); writeBytes(Random.nextBytes(4096)) }
        pick(video)
        val backend = stubserver.BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        try {
            shadowOf(main.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            val chat = openChatScreen(main, bobId)
            tapAttachButton(chat, R.id.button_gallery)
            val pick = shadowOf(main).nextStartedActivityForResult
            main.activityResultRegistry.dispatchResult(pick.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(video)))

            awaitVideoSent(backend, chat, video)
        } finally {
            Injekt.get<AuthStorage>().deauthorize(false)
            standIn.stop()
            backend.stop()
        }
    }


    companion object {
        var picked: File? = null

        /** [video] as the phone's player reads it: 640x360, 2.5 s. */
        fun pick(video: File) {
            picked = video
            mapOf(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to "640", MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to "360",
                MediaMetadataRetriever.METADATA_KEY_DURATION to "2500").forEach { (key, value) -> ShadowMediaMetadataRetriever.addMetadata(video.path, key, value) }
        }

        /** Sends the previewed [video] and waits for its message in Bob's chat and its file at the stand-in. */
        fun awaitVideoSent(backend: stubserver.BackendServer, chat: ChatFragment, video: File) {
            val private = backend.state.chats.first { it.members.contains("502@users.messenger.example") && it.type == stubserver.BackendState.PRIVATE }
            await {
                chat.requireView().findViewById<View>(R.id.send_button)?.takeIf { it.isShown }?.performClick()
                private.messages.any { it.type == "video" }
            }
            await { backend.state.files.values.any { it.contentEquals(video.readBytes()) } }
        }
    }
}
