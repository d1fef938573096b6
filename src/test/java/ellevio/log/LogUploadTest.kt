/*
 * Writes a unique line through Log and waits until some _app.log file in LogFile.fileDir contains
 * it. It then runs Log.uploadReport against a started stubserver.BackendServer and checks that the
 * returned ticket starts with "bug-". The upload blocks its own thread while the test thread idles
 * the main looper until the result arrives.
 */
package ellevio.log

import ellevio.log.BaseLogger.LogType
import ellevio.messenger.Profile
import ellevio.singletons.Log
import android.os.Looper
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/** The app's log goes to files in the logs folder, and the report upload sends them to the file server. */
@RunWith(RobolectricTestRunner::class)
class LogUploadTest {

    @Test
    fun loggedLineIsWrittenToTheFileAndTheReportIsUploaded() {
        val app = RuntimeEnvironment.getApplication()
        val backend = stubserver.BackendServer().seed().start()
        try {
            backend.pointApp(app)
            // nanoTime keeps the marker distinct from lines written by earlier runs into the same
            // folder.
            val marker = "log-line-${System.nanoTime()}"
            Log.i("LogUploadTest", marker)
            Log.flush()

            val until = System.currentTimeMillis() + 10_000
            fun written() = File(LogFile.fileDir).listFiles().orEmpty().any { it.name.endsWith("_app.log") && it.readText().contains(marker) }
            // Polls the files for up to ten seconds.
            while (!written() && System.currentTimeMillis() < until) Thread.sleep(50)
            assertTrue(written())

            // As the report screen runs it: off the main thread, whose looper delivers the queue's answer.
            val ticket = AtomicReference<Result<String?>>()
            Thread { ticket.set(runCatching { runBlocking { Log.uploadReport(app, LogType.OTHER, "", Injekt.get<Profile>().deviceId, "test report", null) } }) }.start()
            // The upload gets up to twenty seconds beyond the file deadline.
            while (ticket.get() == null && System.currentTimeMillis() < until + 20_000) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            // getOrThrow rethrows any failure of the upload, and a null ticket becomes empty and
            // fails the check.
            assertTrue(ticket.get()!!.getOrThrow().orEmpty().startsWith("bug-"))
        } finally {
            backend.stop()
        }
    }
}
