/*
 * Follows one picture from the gallery picker into the preview picker and back. Two image rows go
 * into the MediaRows table, and the gallery is opened on their album. A long press on a cell
 * starts the preview, where the picture is checked and sent. The preview's result is then
 * delivered back to the gallery. The steps must run in this order, because each activity is built
 * from the intent or the result that the step before it produced.
 */
package ellevio.media

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore
import android.widget.CheckedTextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.pelmebex.talker.R
import ellevio.mango.await
import ellevio.singletons.MediaPicker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The preview picker as the gallery opens it on a long press: it pages the album's pictures and sends back the one picked. */
@RunWith(RobolectricTestRunner::class)
class PreviewPickerActivityTest {
    @Test
    fun previewPicksPictureForGallery() {
        val app = RuntimeEnvironment.getApplication()
        // Uses the same permission grant and provider as the gallery test, and the provider must
        // be registered before the inserts below.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        Robolectric.setupContentProvider(GalleryPickerActivityTest.MediaRows::class.java, MediaStore.AUTHORITY)
        // Row 1 is taken at 1000 and row 2 at 2000. Newest-first order therefore puts IMG_2 at
        // position 0 and IMG_1 at position 1.
        for ((id, name) in listOf(1L to "IMG_1.jpg", 2L to "IMG_2.jpg"))
            app.contentResolver.insert(MediaStore.Files.getContentUri("external"), ContentValues().apply {
                put("_id", id); put("bucket_id", "b1"); put("bucket_display_name", "Camera"); put("_display_name", name)
                put("media_type", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE); put("_size", 100); put("datetaken", id * 1000)
                put("_data", "/sdcard/DCIM/Camera/$name")
            })
        val picture1 = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")

        val gallery = Robolectric.buildActivity(GalleryPickerActivity::class.java,
            GalleryPickerActivity.intent(app, emptyList(), "b1", "Camera", MediaPicker.MediaType.IMAGE, 10, false, null)).setup().get()
        val cells = gallery.findViewById<RecyclerView>(R.id.recyclerView)
        await { cells.adapter!!.itemCount == 2 }
        // Without a measure and layout pass the RecyclerView has bound no child views, and
        // findViewByPosition(1) would return null.
        cells.measure(0, 0); cells.layout(0, 0, 1080, 1920)
        // a long press on the second cell (the older picture) opens it in the preview
        assertTrue(cells.layoutManager!!.findViewByPosition(1)!!.performLongClick())
        // The captured intent builds the preview, and later it names the request when the result
        // is handed back to the gallery.
        val opened = shadowOf(gallery).nextStartedActivity
        assertEquals(PreviewPickerActivity::class.java.name, opened.component?.className)

        val preview = Robolectric.buildActivity(PreviewPickerActivity::class.java, opened).setup().get()
        val pager = preview.findViewById<ViewPager>(R.id.viewPager)
        // Waits for both pages and for the adapter to have a current item before reading it.
        await { pager.adapter!!.count == 2 && (pager.adapter as PreviewPickerAdapter).currentItem != null }
        val adapter = pager.adapter as PreviewPickerAdapter
        // The preview opens at position 1, the long-pressed IMG_1, whose URI is picture1. The
        // action bar shows the album label.
        assertEquals(1, pager.currentItem)
        assertEquals(picture1, adapter.currentItem!!.uri)
        assertEquals("Camera", preview.supportActionBar!!.title)

        // checked and sent, the picture goes back to the gallery, which returns it as picked
        val page = (0 until pager.childCount).map { pager.getChildAt(it) }.single { it.left == pager.scrollX }
        page.findViewById<CheckedTextView>(R.id.check).performClick()
        // After one check, the title becomes the selected-count string formatted with 1 and 10,
        // the same 10 that was passed in the gallery's intent.
        assertEquals(app.getString(R.string.mediapicker_selected_count, 1, 10), preview.supportActionBar!!.title.toString())
        // clickMenuItem returns true when the send item is handled. Sending finishes the preview
        // with RESULT_OK and puts the checked picture in its result.
        assertTrue(shadowOf(preview).clickMenuItem(R.id.action_send))
        assertTrue(preview.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(preview).resultCode)
        assertEquals(listOf(picture1), PreviewPickerActivity.resultSelected(shadowOf(preview).resultIntent).map { it.uri })

        // receiveResult hands the preview's result to the gallery for the request started with
        // opened. The gallery then finishes and returns the same picture as its own result.
        shadowOf(gallery).receiveResult(opened, shadowOf(preview).resultCode, shadowOf(preview).resultIntent)
        assertTrue(gallery.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).resultCode)
        assertEquals(listOf(picture1), GalleryPickerActivity.resultSelected(shadowOf(gallery).resultIntent).map { it.uri })
    }
}
