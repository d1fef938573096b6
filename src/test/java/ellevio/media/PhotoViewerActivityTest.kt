/*
 * Drives the photo viewer the way a chat opens it. openViewer() builds two image messages and
 * passes them, in a PhotoAttachmentDataSource, to PhotoViewer.show from a bare host activity. It
 * then starts the viewer from the intent that call launched. One test checks that the pager opens
 * on the tapped picture and that the toolbar gets its share action. The other checks that
 * recreating the viewer keeps it open and loads both pages again.
 */
package ellevio.media

import android.app.Activity
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.chat.media.PhotoAttachmentDataSource
import ellevio.db.MsgKindFilterImpl
import ellevio.mango.await
import ellevio.messenger.HistoryStore
import ellevio.messenger.ImageMessage
import ellevio.messenger.MsgFlags
import ellevio.messenger.MsgKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The photo viewer as a chat opens it: on the tapped picture among the chat's pictures, with their menu. */
@RunWith(RobolectricTestRunner::class)
class PhotoViewerActivityTest {
    // the viewer as a chat starts it on the second of its two pictures
    private fun openViewer(): ActivityController<PhotoViewerActivity> {
        // Sids 11 and 12 give local ids l11 and l12 and times 11000 and 12000. Each JSON payload
        // points at its own file path and name.
        val pictures = listOf(11L, 12L).map { sid ->
            ImageMessage(sid, "l$sid", sid * 1000, "chat1", "bob",
                """{"url":{"domain":"files.example","path":"/f/$sid.jpg"},"name":"$sid.jpg","size":100}""",
                MsgFlags(), null, null, null)
        }
        // A bare Activity hosts the show call, so the intent show() starts can be read back from
        // its shadow.
        val chat = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The data source gets the chat id, a filter for image and video kinds and the two
        // messages. The viewer is asked to open on sid 12, local id l12.
        PhotoViewer.show(chat, PhotoAttachmentDataSource("chat1", MsgKindFilterImpl(listOf(MsgKind.IMAGE, MsgKind.VIDEO)),
            HistoryStore.CHAT, false, 12, pictures), 12, "l12", null)
        // nextStartedActivity is the intent show() started, and setup() takes the viewer through
        // create, start and resume.
        return Robolectric.buildActivity(PhotoViewerActivity::class.java, shadowOf(chat).nextStartedActivity).setup()
    }

    @Test
    fun opensOnTappedPicture() {
        val viewer = openViewer().get()
        val pager = viewer.findViewById<ViewPager>(R.id.viewPager)
        await { pager.adapter?.count == 2 }
        // Position 1 is the second of the two pictures, the one with sid 12.
        assertEquals(1, pager.currentItem)
        assertEquals(12L, (pager.adapter as PhotoViewerAdapter).currentItem?.sid)
        val toolbar = viewer.findViewById<Toolbar>(R.id.toolbar)
        // The test passes only once the toolbar's menu holds the share item.
        await { toolbar.menu.findItem(R.id.action_share) != null }
    }

    @Test
    fun staysOpenWhenRotated() {
        val controller = openViewer()
        await { controller.get().findViewById<ViewPager>(R.id.viewPager).adapter?.count == 2 }
        // a configuration change recreates the viewer, which finds its pictures again
        controller.recreate()
        // recreate() destroys and rebuilds the activity, and get() then returns the new instance,
        // which must not be finishing.
        assertFalse(controller.get().isFinishing)
        await { controller.get().findViewById<ViewPager>(R.id.viewPager).adapter?.count == 2 }
    }
}
