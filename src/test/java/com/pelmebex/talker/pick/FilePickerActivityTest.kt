package com.pelmebex.talker.pick

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import ellevio.mango.openMainScreen
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The chat's file picker, with the extras FilePicker.intent gives it: the picked document comes back as the result. */
@RunWith(RobolectricTestRunner::class)
class FilePickerActivityTest {
    @Test
    fun aPickedDocumentIsHandedBack() {
        val backend = stubserver.BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        try {
            val controller = Robolectric.buildActivity(FilePickerActivity::class.java, FilePicker.intent(main)).setup()
            val activity = controller.get()
            // The picker's own document request is taken from the shadow's queue of starts for
            // result; the same intent is needed below to route the fake answer back to it.
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
            // A real file in the cache directory gives the returned URI something to point at.
            val file = File(activity.cacheDir, "report.pdf").apply { writeText("pdf") }
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            // Idling the main looper for 300 ms lets posted work that handles the result run
            // before finishing is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            assertEquals(true, activity.isFinishing)
            assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
            // The extra holds the URI's string form, as Uri.fromFile(file).toString() gives it, so
            // both sides are compared as strings.
            assertEquals(Uri.fromFile(file).toString(), shadowOf(activity).resultIntent.getStringExtra(FilePickerActivity.RESULT_FILE_PATH))
        } finally {
            standIn.stop()
            backend.stop()
        }
    }
}
