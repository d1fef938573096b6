package com.pelmebex.talker.main.details.chat

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.View
import androidx.fragment.app.Fragment
import com.pelmebex.talker.R
import ellevio.mango.await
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
        picked = video
        mapOf(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to "640", MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to "360",
            MediaMetadataRetriever.METADATA_KEY_DURATION to "2500").forEach { (key, value) -> ShadowMediaMetadataRetriever.addMetadata(video.path, key, value) }
        val backend = stubserver.BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        try {
            shadowOf(main.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            val chat = openChatScreen(main, bobId)
            chat.requireView().findViewById<View>(R.id.select_attach_button).performClick()
            await { all(chat).any { (it as? PickAttachmentFragment)?.dialog?.isShowing == true } }
            (all(chat).first { it is PickAttachmentFragment } as PickAttachmentFragment).dialog!!.findViewById<View>(R.id.button_gallery).performClick()
            val pick = shadowOf(main).nextStartedActivityForResult
            main.activityResultRegistry.dispatchResult(pick.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(video)))

            val private = backend.state.chats.first { it.members.contains(bobId) && it.type == stubserver.BackendState.PRIVATE }
            await {
                chat.requireView().findViewById<View>(R.id.send_button)?.takeIf { it.isShown }?.performClick()
                private.messages.any { it.type == "video" }
            }
            await { backend.state.files.values.any { it.contentEquals(video.readBytes()) } }
        } finally {
            Injekt.get<AuthStorage>().deauthorize(false)
            standIn.stop()
            backend.stop()
        }
    }

    private fun all(f: Fragment): List<Fragment> = listOf(f) + f.childFragmentManager.fragments.flatMap { all(it) }

    companion object {
        var picked: File? = null
    }
}
