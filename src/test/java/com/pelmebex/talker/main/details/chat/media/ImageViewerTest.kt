/*
 * Checks that a contact's avatar, tapped in the contact view, opens in ImageViewer, shows, and is
 * shared as a JPEG stream backed by the image loader's disk cache. A second viewer, given an
 * address the loader can't fetch, must hide its loading indicator. The server is seeded with a
 * generated PNG avatar before it starts. The test then walks the contacts list to the contact's
 * row and builds each viewer from the started intent, with the extra "arg2" replaced for the
 * failing one.
 */
package com.pelmebex.talker.main.details.chat.media

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.nostra13.universalimageloader.core.ImageLoader
import com.pelmebex.talker.R
import ellevio.classes.CachedFileRepository
import ellevio.mango.await
import ellevio.mango.openMainScreen
import ellevio.mango.textView
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/** Bob's avatar, tapped in his contact view, opens in ImageViewer, which shows it and shares it as a JPEG stream; a picture that fails to load leaves no spinner. */
@RunWith(RobolectricTestRunner::class)
class ImageViewerTest {
    @Test
    fun anAvatarOpensAndIsShared() {
        val backend = stubserver.BackendServer().seed()
        // ImageIO encodes a 64×64 RGB image, which is all black because new BufferedImage pixels
        // are zero, into PNG bytes in memory.
        val picture = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        // newToken() supplies one id that serves both as the file key and as the account's
        // avatarId. also stores the bytes before the id is assigned.
        backend.state.accounts.first { it.login == "bob" }.avatarId = backend.state.newToken().also { backend.state.files[it] = picture }
        // start() runs only after the avatar is set, so the server serves it from the first
        // request.
        val (standIn, main) = openMainScreen(backend.start())
        try {
            // Clicks the icon of the bottom navigation item at index 2.
            main.findViewById<ViewGroup>(R.id.main_bottom_navigation).getChildAt(2).findViewById<View>(R.id.icon).performClick()
            // page() looks the fragment's view up again on each call instead of holding one view.
            fun page() = main.supportFragmentManager.findFragmentById(R.id.main_content)!!.requireView()
            val staff = main.getString(R.string.contact_list_staff_header)
            await { textView(page(), staff) != null }
            // Climbs parents from the header text until it reaches the enclosing RecyclerView.
            val list = generateSequence(textView(page(), staff) as View) { it.parent as? View }.first { it is RecyclerView } as RecyclerView
            // The header is tapped only when the contact's row is not already shown.
            if (textView(page(), "Bob Ivanov") == null) (textView(page(), staff)!!.parent as View).performClick()
            // The list scrolls to its last item on every poll because the section's rows come
            // after the others.
            await { list.scrollToPosition(list.adapter!!.itemCount - 1); textView(page(), "Bob Ivanov") != null }
            // Climbs to the list's direct child, so the click lands on the row itself and not on
            // its text view.
            generateSequence(textView(page(), "Bob Ivanov") as View) { it.parent as? View }.first { it.parent is RecyclerView }.performClick()
            val details = main.findViewById<View>(R.id.details_content)
            await { textView(details, "Bob Ivanov") != null }

            val avatar = details.findViewById<ImageView>(R.id.avatar)
            var opened: Intent? = null
            await { avatar.performClick(); opened = shadowOf(main).nextStartedActivity; opened != null }
            assertEquals(ImageViewer::class.java.name, opened!!.component?.className)

            // The "arg2" extra carries the avatar's address, which must end with the avatarId set
            // above.
            val avatarUri = opened!!.getStringExtra("arg2")!!
            assertTrue(avatarUri.endsWith(backend.state.accounts.first { it.login == "bob" }.avatarId!!))

            val viewer = Robolectric.buildActivity(ImageViewer::class.java, opened).setup().get()
            // the picture, downloaded from the stand-in, shows
            await { viewer.findViewById<ImageView>(R.id.imageView).drawable != null }
            viewer.findViewById<Toolbar>(R.id.innerToolbar).menu.performIdentifierAction(R.id.action_share, 0)
            val send = shadowOf(viewer).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            // Action and type are compared as one pair, so a failure reports both.
            assertEquals(Intent.ACTION_SEND to "image/jpeg", send.action to send.type)
            // The stream is the loader's disk copy of the avatar under the contact's name.
            val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            // itemByUri maps the shared URI back to its cached-file entry. The `!!` fails if the
            // repository has no entry for it.
            val shared = Injekt.get<CachedFileRepository>().itemByUri(stream)!!
            // The shared file must be the loader's disk-cache file for avatarUri, named after the
            // contact with a ".jpg" suffix.
            assertEquals(ImageLoader.getInstance().diskCache.get(avatarUri) to "Bob Ivanov.jpg", shared.file to shared.name)
            // another app reads the picture through the stream's provider
            assertArrayEquals(shared.file.readBytes(), main.contentResolver.openInputStream(stream)!!.use { it.readBytes() })

            // a picture the loader can't fetch (an address it has no scheme for) takes the spinner down
            val failed = Robolectric.buildActivity(ImageViewer::class.java, Intent(opened).putExtra("arg2", "nosuch://picture")).setup().get()
            await { failed.findViewById<View>(R.id.loadingIndicator).visibility == View.GONE }
        } finally {
            standIn.stop()
            backend.stop()
        }
    }
}
