package com.pelmebex.talker.main.details.chat

import android.app.Activity
import android.net.Uri
import android.provider.OpenableColumns
import ellevio.utils.openFile
import ellevio.utils.toFileProviderUri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * A chat's file reaches other apps as a content URI (File.toFileProviderUri, whose authority the
 * manifest now declares), described through the content resolver as another app sees it.
 */
@RunWith(RobolectricTestRunner::class)
class ChatFileSharingTest {
    @Test
    fun filesOpenThroughTheAppsProviders() {
        val app = RuntimeEnvironment.getApplication()
        val file = File(app.cacheDir, "report.txt").apply { writeText("quarterly report") }
        val shared = file.toFileProviderUri(app)
        assertEquals("report.txt" to 16L, described(shared))
    }

    @Test
    fun aFileOpensFromAPlainActivity() {
        // a plain Activity (not an ActivityWithResult) opens a file without a crash
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val file = File(activity.cacheDir, "notes.txt").apply { writeText("meeting notes") }
        openFile(activity, file.path, null)
    }

    private fun described(uri: Uri): Pair<String, Long> =
        RuntimeEnvironment.getApplication().contentResolver.query(uri, null, null, null, null)!!.use {
            it.moveToFirst()
            it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)) to it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE))
        }
}
