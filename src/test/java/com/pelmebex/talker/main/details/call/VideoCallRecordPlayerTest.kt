/*
 * Checks that a video session's record can be opened and played. The back end is seeded with an
 * ended session of the team chat that holds one stored record file. The test signs in, opens the
 * team chat and follows its join button to the session details, then taps the record row. From
 * there it catches the started VideoCallRecordPlayer intent and builds that activity. Pressing
 * play must bind a player to the PlayerView, with the play button, progress and error views
 * hidden. Sign-out and both servers' stops run in finally.
 */
package com.pelmebex.talker.main.details.call

import android.Manifest
import android.view.View
import androidx.media3.ui.PlayerView
import com.pelmebex.talker.R
import com.pelmebex.talker.main.DetailsDialogActivity
import com.pelmebex.talker.main.details.session.VideoSessionDetailsFragment
import ellevio.mango.await
import ellevio.mango.openChatScreen
import ellevio.mango.openMainScreen
import ellevio.messenger.AuthStorage
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.endedVideoSession
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * A recorded video session of the team chat: its details' record row opens VideoCallRecordPlayer,
 * whose play downloads the record from the back-end stand-in and binds it to the player.
 */
@RunWith(RobolectricTestRunner::class)
class VideoCallRecordPlayerTest {
    private val teamId = "team@conference.messenger.example"

    @Test
    fun aSessionsRecordIsDownloadedAndShown() {
        val backend = stubserver.BackendServer().seed().start()
        val session = backend.state.endedVideoSession(backend.state.chats.first { it.id == teamId }, backend.state.account("502@users.messenger.example")!!, "Weekly sync")
        // Under the state's lock, a fresh token becomes the file id; it gets 4096 bytes counting 0
        // to 255 over and over (toByte wraps at 256) and is added to the session's records, so the
        // download has content.
        backend.state.locked { backend.state.newToken().let { id -> backend.state.files[id] = ByteArray(4096) { it.toByte() }; session.records += id } }
        // The session and record are seeded before sign-in, so the app's first load already holds
        // them.
        val (standIn, main) = openMainScreen(backend)
        try {
            val app = RuntimeEnvironment.getApplication()
            val chat = openChatScreen(main, teamId)
            await { chat.requireView().findViewById<View>(R.id.join) != null }
            chat.requireView().findViewById<View>(R.id.join).performClick()
            await { shadowOf(main).peekNextStartedActivity() != null }
            // nextStartedActivity consumes the join click's intent; the details activity is built
            // from it.
            val details = Robolectric.buildActivity(DetailsDialogActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
            await { details.supportFragmentManager.fragments.any { it is VideoSessionDetailsFragment && it.view != null } }
            // the session's record row
            await { details.findViewById<View>(R.id.progress_indicator)?.isShown == true }
            (details.findViewById<View>(R.id.progress_indicator).parent as View).performClick()
            var intent: android.content.Intent? = null
            // nextStartedActivity consumes each started activity, so intents for other activities
            // are dropped; `intent ?:` keeps a found one across retries.
            await { intent = intent ?: generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == VideoCallRecordPlayer::class.java.name }; intent != null }

            // The permission is granted before the player is built, so the activity finds it
            // already held.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            val player = Robolectric.buildActivity(VideoCallRecordPlayer::class.java, intent).setup().get()
            await { player.findViewById<View>(R.id.play_button).isShown }
            player.findViewById<View>(R.id.play_button).performClick()
            // downloaded, the record is bound to the player in place of the play button and the progress
            await { player.findViewById<PlayerView>(R.id.videoPlayer).player != null }
            // Once the record is bound, neither the play button nor the progress frame may still
            // show.
            assertFalse(player.findViewById<View>(R.id.play_button).isShown || player.findViewById<View>(R.id.progress_frame).isShown)
            assertFalse(player.findViewById<View>(R.id.error).isShown)
        } finally {
            // Signs out before the servers stop.
            Injekt.get<AuthStorage>().deauthorize(false)
            standIn.stop()
            backend.stop()
        }
    }
}
