package com.pelmebex.talker.main.details.chat

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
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
        ChatGalleryVideoTest.pick(clip)
        val backend = stubserver.BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        try {
            // A camera app that records video is on the phone.
            val camera = ComponentName("camera.app", "camera.app.Record")
            shadowOf(main.packageManager).addActivityIfNotPresent(camera)
            shadowOf(main.packageManager).addIntentFilterForActivity(camera, IntentFilter(MediaStore.ACTION_VIDEO_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
            val chat = openChatScreen(main, bobId)
            tapAttachButton(chat, R.id.button_video)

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

            ChatGalleryVideoTest.awaitVideoSent(backend, chat, clip)
        } finally {
            Injekt.get<AuthStorage>().deauthorize(false)
            standIn.stop()
            backend.stop()
        }
    }

}
