/*
 * Follows the profile avatar from the tap to the upload. A gallery activity is registered with the
 * package manager so the pick intent can resolve to it, and the pick is answered with a real PNG
 * file. The crop activity started next is built and confirmed. Each result is passed back through
 * the settings activity's result registry under the request code of the intent it answers. The
 * test then polls the backend until alice's account holds an uploaded avatar file.
 */
package com.pelmebex.talker.pick

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.pelmebex.talker.R
import com.pelmebex.talker.settings.details.ProfileFragment
import com.pelmebex.talker.settings.idle
import com.pelmebex.talker.settings.openSettings
import com.pelmebex.talker.settings.tapRow
import com.pelmebex.talker.main.details.chat.media.EllevioCropActivity
import ellevio.api.myAccount
import ellevio.mango.await
import ellevio.mango.openMainScreen
import ellevio.messenger.ChatStorage
import ellevio.messenger.VcardStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/**
 * The profile's avatar: a tap opens the device's gallery through AvatarPicker, the picked picture
 * goes to the crop screen (the uCrop stand-in), and the cropped avatar is uploaded to the back-end
 * stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class AvatarPickerTest {
    @Test
    fun aPickedAndCroppedAvatarIsUploaded() {
        val backend = stubserver.BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        try {
            // a gallery app on the device answers the pick; storage access is granted
            val gallery = ComponentName("com.example.gallery", "com.example.gallery.PickActivity")
            shadowOf(main.packageManager).addActivityIfNotPresent(gallery)
            shadowOf(main.packageManager).addIntentFilterForActivity(gallery, IntentFilter(Intent.ACTION_PICK).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("image/*") })
            // Granted before the avatar tap, so the flow can go straight to the pick.
            shadowOf(main.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            await { Injekt.get<ChatStorage>().items().isNotEmpty() }
            val settings = openSettings(main)
            // The profile row is labelled with the user's own display name from VcardStorage;
            // tapping it puts a ProfileFragment in the details pane.
            tapRow(settings, Injekt.get<VcardStorage>().vcard(myAccount).displayName.toString())
            val profile = settings.navigation.detailsFragment as ProfileFragment
            profile.requireView().findViewById<View>(R.id.avatar).performClick()
            idle()

            // The pick is started from the settings activity, so it is that activity's shadow that
            // records it.
            val pick = shadowOf(settings).nextStartedActivityForResult
            assertEquals(gallery, pick.intent.component)
            val picture = File.createTempFile("photo", ".png").apply { deleteOnExit() }
            // A 200 by 100 RGB image encoded as PNG, so the crop step receives a real decodable
            // picture.
            ImageIO.write(BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", picture)
            // Answers the pick under its own request code, with the file's URI as the intent data.
            settings.activityResultRegistry.dispatchResult(pick.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
            idle()

            // The next intent started for a result must be the crop screen's, which is checked by
            // class name.
            val crop = shadowOf(settings).nextStartedActivityForResult
            assertEquals(EllevioCropActivity::class.java.name, crop.intent.component?.className)
            val cropper = Robolectric.buildActivity(EllevioCropActivity::class.java, crop.intent).setup().get()
            // its "Done"
            cropper.findViewById<Toolbar>(R.id.toolbar).menu.let { it.performIdentifierAction(it.getItem(0).itemId, 0) }
            assertEquals(Activity.RESULT_OK, shadowOf(cropper).resultCode)
            // The cropper's own result code and intent are forwarded unchanged, so whatever it
            // produced reaches the profile.
            settings.activityResultRegistry.dispatchResult(crop.requestCode, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)

            // The upload runs asynchronously, so the test polls until alice's avatarId is set and
            // then checks that the stored file has bytes.
            val alice = backend.state.accounts.first { it.login == "alice" }
            await { alice.avatarId != null }
            assertTrue(backend.state.files[alice.avatarId]!!.isNotEmpty())
        } finally {
            standIn.stop()
            backend.stop()
        }
    }
}
