/*
 * Runs TrueconfWrapperImpl against the TrueConfSDK singleton under Robolectric and checks the
 * SDK's connection, login and conference flags. The tests idle the main looper after each wrapper
 * call before reading those flags. A call follows start and makeCall, then either endCall or a
 * hang-up on the Call screen; either ending must call the listener's onEndCall once, and a delayed
 * stop then logs out and disconnects. tearDown stops the wrapper and advances ten seconds of
 * looper time, so any delayed stop has run before the next test.
 */
package ellevio.video

import android.app.Application
import android.os.Looper
import android.view.View
import com.vc.TrueConfSDK
import com.vc.gui.activities.Call
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TrueconfWrapperImplTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A Log that discards every message; only getLogFileName matters, and it places log files in
     * the cache directory under an "app" prefix.
     */
    private val log = object : Log {
        override fun v(tag: String, msg: String?, trace: Throwable?) {}
        override fun d(tag: String, msg: String?, trace: Throwable?) {}
        override fun i(tag: String, msg: String?, trace: Throwable?) {}
        override fun w(tag: String, msg: String?, trace: Throwable?) {}
        override fun e(tag: String, msg: String?, trace: Throwable?) {}
        override fun wtf(tag: String, msg: String?, trace: Throwable?) {}
        // For example, "_trueconf.zip" gives cacheDir/app_trueconf.zip, the path the last test
        // blocks with a folder.
        override fun getLogFileName(filename: String) = File(context.cacheDir, "app$filename")
        override fun isBeta() = false
    }
    private val wrapper = TrueconfWrapperImpl(context, log)
    /**
     * The SDK is a process-wide singleton, so its flags are read from it directly rather than
     * through the wrapper.
     */
    private val sdk = TrueConfSDK.getInstance()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @After
    fun tearDown() {
        wrapper.stop()
        // Ten seconds of looper time are enough for the delayed stop, which takes four seconds in
        // the first test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
    }

    @Test
    fun makeCallConnectsLogsInAndJoinsThenEndCallHangsUpAndStops() {
        // Counts onEndCall calls so the test can tell that it fires exactly once.
        var ended = 0
        wrapper.start()
        idle()
        wrapper.makeCall("vc.example.test", "user1", "secret", "conf42", object : TrueconfWrapper.Listener {
            override fun onEndCall() { ended++ }
        })
        idle()
        assertTrue(sdk.isConnectedToServer())
        assertTrue(sdk.isLoggedIn())
        assertTrue(sdk.isInConference)

        // A second makeCall while in the conference only brings the call screen forward.
        wrapper.makeCall("vc.example.test", "user1", "secret", "conf42", null)
        idle()
        assertTrue(sdk.isInConference)
        // The repeat call shows up as a started Call activity carrying the conference id in its
        // "id" extra.
        val shown = shadowOf(context).nextStartedActivity
        assertEquals(Call::class.java.name, shown.component?.className)
        assertEquals("conf42", shown.getStringExtra("id"))

        wrapper.endCall("conf42")
        idle()
        assertFalse(sdk.isInConference)
        assertEquals(1, ended)

        // After the stop delay the wrapper logs out and stops the SDK.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertFalse(sdk.isLoggedIn())
        assertFalse(sdk.isConnectedToServer())
    }

    @Test
    fun hangUpOnTheCallScreenEndsTheCall() {
        var ended = 0
        wrapper.start()
        idle()
        wrapper.makeCall("vc.example.test", "user1", "secret", "conf7", object : TrueconfWrapper.Listener {
            override fun onEndCall() { ended++ }
        })
        idle()
        // The Call activity is built directly and its hang-up button is clicked, so the call is
        // ended from the screen instead of through endCall.
        val screen = Robolectric.buildActivity(Call::class.java).setup().get()
        idle()
        screen.findViewById<View>(R.id.btn_hangup).performClick()
        idle()
        assertFalse(sdk.isInConference)
        assertEquals(1, ended)
    }

    @Test
    fun endCallOfAnotherConferenceLeavesTheCall() {
        wrapper.start()
        idle()
        wrapper.makeCall("vc.example.test", "user1", "secret", "conf1", null)
        idle()
        // The end request names a different conference id, so the current conference must stay
        // joined.
        wrapper.endCall("conf2")
        idle()
        assertTrue(sdk.isInConference)
    }

    @Test
    fun startRightAfterStopKeepsTheWrapperRunning() {
        wrapper.start()
        idle()
        // stop is followed by start with no idle in between, so a stop still pending must not take
        // down the restarted wrapper.
        wrapper.stop()
        wrapper.start()
        idle()
        wrapper.makeCall("vc.example.test", "user1", "secret", "conf9", null)
        idle()
        assertTrue(sdk.isInConference)
    }

    @Test
    fun ownLogsStayWhenTheirArchiveCannotBeWritten() {
        // One of the SDK's own log files; stop is expected to archive such files and, when that
        // fails, to leave them in place.
        val own = File(context.cacheDir, "tcvideochat_1.log").apply { writeText("call log") }
        // A folder where the archive should go makes writing the zip fail.
        val zip = log.getLogFileName("_trueconf.zip").apply { mkdirs() }
        try {
            wrapper.start()
            idle()
            wrapper.stop()
            idle()
            assertTrue(own.exists())
        } finally {
            own.delete()
            // deleteRecursively is used because the zip path is a directory in this test.
            zip.deleteRecursively()
        }
    }
}
