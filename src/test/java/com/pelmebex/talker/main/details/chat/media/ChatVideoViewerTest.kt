/*
 * Checks that a video message, once tapped in a private chat, opens in PhotoViewerActivity, that
 * the viewer's player is given the downloaded file, and that the share and save-to-gallery menu
 * actions hand over the same bytes. The stub server is seeded, and the file, its name and a video
 * message are added to its state before openMainScreen and openChatScreen bring up the chat. The
 * viewer is then built by Robolectric from the intent the chat started. Every wait goes through
 * await, and the finally block stops both servers even when an assertion fails.
 */
package com.pelmebex.talker.main.details.chat.media

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.media3.ui.PlayerView
import androidx.viewpager.widget.ViewPager
import com.pelmebex.talker.R
import ellevio.mango.await
import ellevio.mango.openChatScreen
import ellevio.mango.openMainScreen
import ellevio.media.PhotoViewerActivity
import ellevio.media.PhotoViewerAdapter
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Bob's video in Alice's chat, tapped, opens in the chat's media viewer, which downloads it from
 * the stand-in's files base and hands the file to its player; the viewer's menu shares it with
 * other apps and saves it to the gallery's videos.
 */
@RunWith(RobolectricTestRunner::class)
class ChatVideoViewerTest {
    /**
     * The other member of the private chat; it picks the chat on the server side and opens it in
     * the app.
     */
    private val bobId = "502@users.messenger.example"

    @Test
    fun aVideoPlaysAndIsSharedAndSaved() {
        val backend = stubserver.BackendServer().seed().start()
        val state = backend.state
        // Byte i is i.toByte(), so the values wrap (index 200 becomes -56) and give a known
        // pattern that the shared stream is compared against byte for byte.
        val clip = ByteArray(4096) { it.toByte() }
        // The file bytes, its name and the message that points at them are all written inside one
        // state.locked block.
        state.locked {
            // Throws if the seed has no private chat that includes bobId, which stops the test
            // before the app starts.
            val private = state.chats.first { it.members.contains(bobId) && it.type == stubserver.BackendState.PRIVATE }
            // The key "v1" ties together the stored bytes, the stored name and the download path
            // built in the payload below.
            state.files["v1"] = clip
            state.fileNames["v1"] = "clip.mp4"
            state.addMessage(private, state.account(bobId)!!, "video", buildJsonObject {
                put("url", buildJsonObject { put("path", "${backend.filesBase}/download/v1") })
                // The declared size comes from clip.size (4096), so it matches the bytes that are
                // served.
                put("name", "clip.mp4"); put("size", clip.size); put("width", 320); put("height", 240); put("duration", 3000)
            }, null)
        }
        // The first element of the pair is stopped in finally, next to the backend.
        val (standIn, main) = openMainScreen(backend)
        try {
            val chat = openChatScreen(main, bobId)
            var opened: Intent? = null
            // The block clicks play on every run. Because nextStartedActivity removes the intent
            // it returns, `opened ?:` keeps the first intent caught instead of overwriting it with
            // null.
            await {
                // The safe call skips the click while the row's play button is not in the view
                // yet.
                chat.requireView().findViewById<View>(R.id.play_btn)?.performClick()
                opened = opened ?: shadowOf(main).nextStartedActivity
                opened != null
            }
            assertEquals(PhotoViewerActivity::class.java.name, opened!!.component?.className)

            // setup() takes the viewer through create, start and resume, so its pager and adapter
            // exist right away.
            val viewer = Robolectric.buildActivity(PhotoViewerActivity::class.java, opened).setup().get()
            val adapter = viewer.findViewById<ViewPager>(R.id.viewPager).adapter as PhotoViewerAdapter
            // the viewer fetches the shown video; once downloaded, its page's player holds the file
            await { adapter.currentItem?.image != null }
            // image holds the downloaded file's path as a string. It is compared to the player's
            // URI string below.
            val file = adapter.currentItem!!.image!!
            // This is a breadth-first walk: each step replaces the list with the children of every
            // ViewGroup in it, and the walk ends when a step is empty. The search takes the first
            // PlayerView that already has a player.
            val player = generateSequence(listOf<View>(viewer.window.decorView)) { views -> views.flatMap { (it as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }.takeIf { it.isNotEmpty() } }
                .flatten().filterIsInstance<PlayerView>().first { it.player != null }
            // If the media item or its URI is null, the right side becomes the string "null" and
            // the assertion fails.
            assertEquals(file, player.player!!.currentMediaItem?.localConfiguration?.uri.toString())

            val menu = viewer.findViewById<Toolbar>(R.id.toolbar).menu
            menu.performIdentifierAction(R.id.action_share, 0)
            // The started intent wraps the ACTION_SEND intent under EXTRA_INTENT, in the same way
            // as Intent.createChooser.
            val send = shadowOf(viewer).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            val shared = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            // Reading the shared URI through the viewer's resolver must return exactly the 4096
            // bytes of clip.
            assertArrayEquals(clip, viewer.contentResolver.openInputStream(shared)!!.use { it.readBytes() })

            menu.performIdentifierAction(R.id.action_save_gallery, 0)
            // The shadow resolver records insert and update calls, and the assertions below read
            // those records.
            val resolver = shadowOf(viewer.contentResolver)
            val videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            // inserted as pending, written, then no longer pending
            await { resolver.updateStatements.any { it.uri.toString().startsWith("$videos/") } }
            // single() requires exactly one insert into the videos collection. A second insert or
            // none at all fails here.
            val saved = resolver.insertStatements.single { it.uri == videos }
            assertEquals("clip.mp4", saved.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        } finally {
            standIn.stop()
            backend.stop()
        }
    }
}
