/*
 * Drives a recorded call end to end under Robolectric: SipPeer places and answers a call, the
 * record button is pressed until ActiveCallStorage reports RECORDING, the call is hung up, and
 * BackendServer is told the call ended with a record. The test then walks the calls page to the
 * call's details, taps the record row and checks that CallRecordPlayer is started. It builds that
 * activity itself and waits for the downloaded file so it can register a duration with
 * ShadowMediaMetadataRetriever. Playing is proven by the seek bar's maximum and progress, and the
 * nested shadow supplies the playback params the player reads.
 */
package com.pelmebex.talker.main.details.call

import android.Manifest
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import com.pelmebex.talker.main.master.calls.CallListFragment
import ellevio.mango.await
import ellevio.mango.openMainScreen
import ellevio.mango.textView
import ellevio.messenger.ActiveCallStorage
import ellevio.messenger.CallRecordingStatus
import ellevio.messenger.CallStates
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubserver.ctiCall
import stubserver.ctiCallEnded
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * A call recorded from the call screen ends; the PBX's history entry carries its record, so the
 * call's details offer it, and CallRecordPlayer fetches the record's link, downloads it and plays it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CallRecordPlayerTest.MediaPlayerWithParams::class])
class CallRecordPlayerTest {
    /** Robolectric's MediaPlayer has no playback params, on which the app sets the speed. */
    @Implements(MediaPlayer::class)
    class MediaPlayerWithParams : ShadowMediaPlayer() {
        /**
         * Each call builds a new default PlaybackParams, so nothing set on an earlier one is kept.
         */
        @Implementation
        protected fun getPlaybackParams(): PlaybackParams = PlaybackParams()
    }

    @Test
    fun aRecordedCallIsPlayedFromItsDetails() {
        // Every media source reports 5,000 ms and no preparation delay, matching the five-second
        // record that the seek bar's max of 5 checks below.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5_000, 0) }
        val backend = stubserver.BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        val peer = SipPeer()
        try {
            peer.start()
            val calls: ActiveCallStorage = Injekt.get()
            val (callId, screen) = peer.call(main, "200")
            // The CTI call for alice to 200 exists before the answer: peer.answer receives it with
            // the call id, and ctiCallEnded at the end uses the same object.
            val cti = backend.ctiCall("alice", "200", true)
            peer.answer(callId, cti)
            await { calls.current?.status?.state == CallStates.CONNECTED }
            screen.findViewById<View>(R.id.callRecordButton).performClick()
            // pump is called on every poll, not once, so the wait keeps handling peer traffic
            // until recordingState reaches RECORDING.
            await { peer.pump(); calls.current?.recordingState == CallRecordingStatus.RECORDING }
            screen.findViewById<View>(R.id.callEndButton).performClick()
            peer.pump()
            // The end button must produce exactly BYE with the same call id before the test waits
            // for the call to leave ActiveCallStorage.
            assertEquals("BYE $callId", peer.receive())
            await { peer.pump(); calls.current == null }
            // The end is told only after current is null, with 5 as the length (the same five as
            // the download size and seek bar max) and recorded set, which gives the history entry
            // its record row.
            backend.ctiCallEnded(cti, 5, recorded = true)

            // the calls page: the call's row, its info button, the details' record row
            val page = main.supportFragmentManager.findFragmentById(R.id.main_content) as CallListFragment
            // A lambda, so each poll and each later use looks the tab's RecyclerView up again
            // instead of holding one found before the rows arrived.
            val list = { page.getTabViewByNameId(page.selectedTabItem.nameId)!!.findViewById<RecyclerView>(R.id.list) }
            await { textView(list(), "200") != null }
            list().findContainingItemView(textView(list(), "200")!!)!!.findViewById<View>(R.id.info_button).performClick()
            val details = main.findViewById<ViewGroup>(R.id.details_content)
            val record = main.getString(R.string.call_record_title)
            await { textView(details, record) != null }
            val rows = details.findViewById<RecyclerView>(R.id.list)
            rows.findContainingItemView(textView(rows, record)!!)!!.performClick()
            // The details may start the player from the activity or from the application, so both
            // shadows are checked and the first non-null intent is used.
            val intent = shadowOf(main).nextStartedActivity ?: shadowOf(main.application).nextStartedActivity
            assertEquals(CallRecordPlayer::class.java.name, intent.component?.className)

            // Granted before the player is built, so the permission is already held while its
            // lifecycle runs.
            shadowOf(main.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            val player = Robolectric.buildActivity(CallRecordPlayer::class.java, intent).setup().visible().get()
            val play = player.findViewById<View>(R.id.startStopButton)
            // the record downloaded from the stand-in is a file of the call's length
            await {
                // Walks everything under the parent of cacheDir on each poll; any file of exactly
                // 40,044 bytes (44 + 5 × 8000) is taken as the downloaded record and given a 5000
                // ms duration for the metadata retriever.
                player.cacheDir.parentFile!!.walk().filter { it.isFile && it.length() == 44L + 5 * 8000 }.forEach {
                    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(it.path), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000")
                }
                // The wait's result is only the play button's visibility; the walk above runs on
                // every poll until then.
                play.isShown
            }
            play.performClick()
            // it plays: the bar moves on
            await { player.findViewById<android.widget.SeekBar>(R.id.seekBar).let { it.max == 5 && it.progress >= 1 } }
            assertEquals(false, player.findViewById<View>(R.id.progressError).isShown)
        } finally {
            // Both stops run even when an assertion fails: peer first, then standIn.
            peer.stop()
            standIn.stop()
        }
    }
}
