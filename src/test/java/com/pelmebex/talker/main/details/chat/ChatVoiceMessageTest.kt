package com.pelmebex.talker.main.details.chat

import android.Manifest
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import ellevio.mango.await
import ellevio.mango.openChatScreen
import ellevio.mango.openMainScreen
import ellevio.messenger.AuthStorage
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Alice holds the chat's record button, speaks and lets go: the voice message reaches the back-end
 * stand-in, and a tap on its play button plays it. Robolectric's MediaRecorder writes no file, so
 * the test writes the "recorded" bytes at the recorder's output path, as the microphone would.
 */
@RunWith(RobolectricTestRunner::class)
class ChatVoiceMessageTest {
    private val bobId = "502@users.messenger.example"

    @Test
    fun voiceRecordedSentAndPlayed() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        val backend = stubserver.BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        try {
            val chat = openChatScreen(main, bobId)
            val button = chat.requireView().findViewById<View>(R.id.record_voice_button)
            await { button.visibility == View.VISIBLE }
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
            // held past the start threshold, the recorder runs
            var path = ""
            await { path = recording(chat); path.isNotEmpty() }
            File(path).writeBytes("voice of alice".toByteArray())
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), MediaMetadataRetriever.METADATA_KEY_DURATION, "1500")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
            button.dispatchTouchEvent(MotionEvent.obtain(0, 1500, MotionEvent.ACTION_UP, 0f, 0f, 0))

            val private = backend.state.chats.first { it.members.contains(bobId) && it.type == stubserver.BackendState.PRIVATE }
            await { private.messages.any { it.type == "voice" } && backend.state.files.values.any { String(it) == "voice of alice" } }

            // its play button plays it
            val list = chat.requireView().findViewById<RecyclerView>(R.id.messages)
            val adapter = list.adapter as MessagesAdapter
            await {
                if (!adapter.player.isPlaying) (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<View>(R.id.actionIcon) }.lastOrNull()?.performClick()
                adapter.player.isPlaying
            }
        } finally {
            Injekt.get<AuthStorage>().deauthorize(false)
            standIn.stop()
            backend.stop()
        }
    }

    /** The output file of the chat's voice recorder, once it records (private state, read as the microphone would know it). */
    private fun recording(chat: ChatFragment): String {
        fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)
        val recorder = chat.field("editController")?.field("voiceRecordPanel")?.field("voiceRecorder") ?: return ""
        return recorder.field("filename") as String
    }
}
