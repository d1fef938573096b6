/*
 * Checks the gallery picker against an in-memory media table. MediaRows, a ContentProvider
 * registered under the MediaStore authority, answers the activity's queries with SQLite. row()
 * fills that table through the app's content resolver, and listing() starts the activity and reads
 * back what its adapter shows. The one test expects the album list first, led by an all-photos
 * entry with bucket id "0", and then one album's pictures, with the video and the zero-size file
 * left out. The provider must be registered before any row is inserted, and the rows must exist
 * before the activity starts.
 */
package ellevio.media

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.MediaStore
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import ellevio.mango.await
import ellevio.singletons.MediaPicker
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The gallery picker lists the device's MediaStore rows: its albums, then one album's pictures. */
@RunWith(RobolectricTestRunner::class)
class GalleryPickerActivityTest {
    /** The media provider's files table, for the rows the gallery queries (SQLite runs the query). */
    class MediaRows : ContentProvider() {
        /**
         * The database is in memory (null path) and is created with the provider, so each provider
         * instance starts with an empty files table. mime_type, duration and title are declared,
         * but row() never fills them, so they stay null.
         */
        private val db = SQLiteDatabase.create(null).apply {
            execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, bucket_id TEXT, bucket_display_name TEXT, _display_name TEXT, " +
                "mime_type TEXT, media_type INTEGER, duration INTEGER, _data TEXT, title TEXT, _size INTEGER, datetaken INTEGER)")
        }
        override fun onCreate() = true
        /**
         * The URI is ignored, so every query runs against the one files table with the caller's
         * projection, selection, arguments and sort order. That holds whether the activity asks
         * for images, video or files. Grouping and having are passed as null.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
            db.query("files", projection, selection, args, null, null, sort)
        /**
         * The id SQLite assigns (here the _id put in by row()) is appended to the URI the insert
         * was made on.
         */
        override fun insert(uri: Uri, values: ContentValues?) = ContentUris.withAppendedId(uri, db.insert("files", null, values))
        /**
         * Type lookups, updates and deletes are never used by the picker here, so they report no
         * type and zero rows.
         */
        override fun getType(uri: Uri): String? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    }

    /**
     * Inserts one media row through the app's content resolver, so it reaches MediaRows only after
     * that provider is registered for MediaStore.AUTHORITY. The _data path is built from the album
     * and the file name.
     */
    private fun row(id: Long, bucket: String, album: String, name: String, type: Int, size: Long, taken: Long) {
        RuntimeEnvironment.getApplication().contentResolver.insert(MediaStore.Files.getContentUri("external"), ContentValues().apply {
            put("_id", id); put("bucket_id", bucket); put("bucket_display_name", album); put("_display_name", name)
            put("media_type", type); put("_size", size); put("datetaken", taken); put("_data", "/sdcard/DCIM/$album/$name")
        })
    }

    /**
     * Builds and sets up the activity, then waits until its adapter holds at least one item. It
     * returns each item's bucket id, label and URI in adapter order, and the !! throws if getData
     * gives null for any position below itemCount.
     */
    private fun listing(intent: android.content.Intent): List<Triple<String, String, Uri>> {
        val activity = Robolectric.buildActivity(GalleryPickerActivity::class.java, intent).setup().get()
        val adapter = activity.findViewById<RecyclerView>(R.id.recyclerView).adapter as GalleryAdapter
        await { adapter.itemCount > 0 }
        return (0 until adapter.itemCount).map { adapter.getData(it)!!.let { d -> Triple(d.bucketId, d.label, d.uri) } }
    }

    @Test
    fun listsAlbumsThenPictures() {
        val app = RuntimeEnvironment.getApplication()
        // Grants image and video read permission before any activity starts, so the picker's media
        // access is permitted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        // Must come before row(), whose inserts go through this authority.
        Robolectric.setupContentProvider(MediaRows::class.java, MediaStore.AUTHORITY)
        val image = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
        // Bucket b1 holds images taken at 3000 and 1000, a video taken at 4000 and a zero-size
        // image taken at 5000. Bucket b2 holds one image taken at 2000. The video and the empty
        // image are the newest in b1, so the expected results show that both are skipped.
        row(1, "b1", "Camera", "IMG_3.jpg", image, 100, 3000)
        row(2, "b1", "Camera", "IMG_1.jpg", image, 100, 1000)
        row(3, "b2", "Screenshots", "Screen.png", image, 50, 2000)
        row(4, "b1", "Camera", "VID_4.mp4", MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, 500, 4000)
        row(5, "b1", "Camera", "IMG_empty.jpg", image, 0, 5000)

        // albums of pictures, newest first, behind "all photos" with the newest picture
        val albums = listing(GalleryPickerActivity.intent(app, MediaPicker.MediaType.IMAGE, 10, false))
        // Item URIs are expected under the images collection with the row id, not under the files
        // URI the rows were inserted with.
        val picture1 = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")
        // Worked order: all photos and Camera both show picture 1, taken at 3000, the newest
        // non-empty image. Camera therefore comes before Screenshots, whose only image was taken
        // at 2000.
        assertEquals(listOf(
            Triple("0", app.getString(R.string.mediapicker_bucket_all_photos), picture1),
            Triple("b1", "Camera", picture1),
            Triple("b2", "Screenshots", Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "3")),
        ), albums)

        // one album: its non-empty pictures, newest first, by file name
        val camera = listing(GalleryPickerActivity.intent(app, emptyList(), "b1", "Camera", MediaPicker.MediaType.IMAGE, 10, false, null))
        // Inside an album the labels are file names. IMG_3 (taken at 3000) comes before IMG_1
        // (1000), and rows 4 and 5 are absent.
        assertEquals(listOf("IMG_3.jpg", "IMG_1.jpg"), camera.map { it.second })
        // The URIs follow the same order, row 1 then row 2, again under the images collection.
        assertEquals(listOf(picture1, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2")), camera.map { it.third })
    }
}
