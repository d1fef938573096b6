package com.pelmebex.talker.main.details.chat

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * A video recorded through the attachments sheet's video button: the app asks for the camera, the
 * camera app writes the clip to the output uri the capture intent carries, and the chat sends it
 * (through `VideoConverter`) to Bob's chat at the back-end stand-in, its file in the files base.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ChatGalleryVideoTest.CopiedVideoRetriever::class])
class ChatCameraVideoTest {
    private val bobId = "502@users.messenger.example"

    @Test
    fun videoFromTheCameraIsSent() {
        val clip = File.createTempFile("clip", ".mp4").apply { deleteOnExit(); writeBytes(Random.nextBytes(4096)) }
        ChatGalleryVideoTest.picked = clip
        mapOf(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to "640", MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to "360",
            MediaMetadataRetriever.METADATA_KEY_DURATION to "2500").forEach { (key, value) -> ShadowMediaMetadataRetriever.addMetadata(clip.path, key, value) }
        val backend = stubserver.BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        try {
            // A camera app that records video is on the phone.
            val camera = ComponentName("camera.app", "camera.app.Record")
            shadowOf(main.packageManager).addActivityIfNotPresent(camera)
            shadowOf(main.packageManager).addIntentFilterForActivity(camera, IntentFilter(MediaStore.ACTION_VIDEO_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
            val chat = openChatScreen(main, bobId)
            chat.requireView().findViewById<View>(R.id.select_attach_button).performClick()
            await { all(chat).any { (it as? PickAttachmentFragment)?.dialog?.isShowing == true } }
            (all(chat).first { it is PickAttachmentFragment } as PickAttachmentFragment).dialog!!.findViewById<View>(R.id.button_video).performClick()

            shadowOf(main).nextStartedActivityForResult // the system's permission screen, while the app's looper runs on
            shadowOf(Looper.getMainLooper()).idle()
            val request = shadowOf(main).lastRequestedPermission
            val perms = request.requestedPermissions
            shadowOf(main.application).grantPermissions(*perms)
            main.onRequestPermissionsResult(request.requestCode, perms, IntArray(perms.size) { PackageManager.PERMISSION_GRANTED })
            shadowOf(Looper.getMainLooper()).idle()
            val capture = shadowOf(main).nextStartedActivityForResult
            val output = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            main.contentResolver.openOutputStream(output)!!.use { it.write(clip.readBytes()) }
            main.activityResultRegistry.dispatchResult(capture.requestCode, Activity.RESULT_OK, Intent())

            val private = backend.state.chats.first { it.members.contains(bobId) && it.type == stubserver.BackendState.PRIVATE }
            await {
                chat.requireView().findViewById<View>(R.id.send_button)?.takeIf { it.isShown }?.performClick()
                private.messages.any { it.type == "video" }
            }
            await { backend.state.files.values.any { it.contentEquals(clip.readBytes()) } }
        } finally {
            Injekt.get<AuthStorage>().deauthorize(false)
            standIn.stop()
            backend.stop()
        }
    }

    private fun all(f: Fragment): List<Fragment> = listOf(f) + f.childFragmentManager.fragments.flatMap { all(it) }
}
