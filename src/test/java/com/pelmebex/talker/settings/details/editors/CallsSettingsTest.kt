/*
 * Exercises the calls settings against a running SipPeer. The engine held in CallService's private
 * callManager field is swapped for a delegating wrapper that records speaker gains. After a key
 * press moves the speaker slider, the recorded gain must equal the slider value over 100, and the
 * real engine is put back. On CodecsActivity, G.711a's drag handle is moved above Opus with
 * synthetic touches, and a rebuilt page must keep that order. Finally, a call answered by the peer
 * must connect with PCMA/8000.
 */
package com.pelmebex.talker.settings.details.editors

import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import com.pelmebex.sip.ICallManager
import com.pelmebex.talker.CallService
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.call.SipPeer
import com.pelmebex.talker.settings.codecList
import com.pelmebex.talker.settings.codecNames
import com.pelmebex.talker.settings.idle
import com.pelmebex.talker.settings.openSettings
import com.pelmebex.talker.settings.shownText
import com.pelmebex.talker.settings.tapRow
import ellevio.mango.await
import ellevio.mango.openMainScreen
import ellevio.messenger.ActiveCallStorage
import ellevio.messenger.CallStates
import ellevio.ui.dsl.SeekBarOption
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The calls page: its speaker volume slider sets the SIP engine's speaker gain; on its codecs page, G.711a
 * dragged above Opus is kept when the page opens again, and the engine stand-in connects the next call with it.
 */
@RunWith(RobolectricTestRunner::class)
class CallsSettingsTest {
    @Test
    fun speakerVolumeAndCodecOrderReachTheEngine() {
        val (standIn, main) = openMainScreen(stubserver.BackendServer().seed().start())
        val peer = SipPeer()
        try {
            // Started inside try, so the finally block always stops it.
            peer.start()
            val settings = openSettings(main)
            tapRow(settings, settings.getString(R.string.settings_calls))
            // the engine as CallService holds it, its speaker gains noted on the way
            val service = peer.service!!.get()
            // Reflection on CallService's private callManager field, so the test can read and
            // replace the engine.
            val held = CallService::class.java.getDeclaredField("callManager").apply { isAccessible = true }
            val engine = held.get(service) as ICallManager
            // A thread-safe list, since entries are added in setSpeakerGain while await reads
            // them.
            val speakerGains = CopyOnWriteArrayList<Double>()
            // Kotlin's delegation forwards every other ICallManager call to the real engine; only
            // setSpeakerGain is recorded and then passed on.
            held.set(service, object : ICallManager by engine {
                override fun setSpeakerGain(gain: Double) { speakerGains += gain; engine.setSpeakerGain(gain) }
            })
            var speaker: View = shownText(settings.window.decorView, settings.getString(R.string.settings_calls_speaker_volume))!!
            // Climbs from the label to its SeekBarOption, which holds the slider and its value.
            while (speaker !is SeekBarOption) speaker = speaker.parent as View
            // A DPAD_RIGHT key press moves the slider one step, as a keyboard would.
            speaker.findViewById<SeekBar>(R.id.seekBar).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
            // The gain sent is the slider value over 100, so a value of 75 must be recorded as
            // 0.75.
            await { speakerGains.lastOrNull() == speaker.value / 100.0 }
            // Restores the original engine so the call below does not go through the wrapper.
            held.set(service, engine)

            tapRow(settings, settings.getString(R.string.telephony_codecs))
            // Drains the started activities and keeps the last CodecsActivity intent, which is
            // reused to rebuild the page.
            val intent = generateSequence { shadowOf(settings).nextStartedActivity }.last { it.component?.className == CodecsActivity::class.java.name }
            var page = Robolectric.buildActivity(CodecsActivity::class.java, intent).setup().get()
            var list = codecList(page)
            // The order before the drag: Opus first, G.711a second.
            assertEquals(listOf("Opus", "G.711a", "G.729"), codecNames(list))

            // G.711a's handle pressed and dragged one and a half rows up, as a finger does
            val row = list.getChildAt(1)
            val dragger = row.findViewById<View>(R.id.dragger)
            // The dragger's centre in list coordinates: the row's offset plus the dragger's offset
            // within the row.
            val x = row.left + dragger.left + dragger.width / 2f
            val y = row.top + dragger.top + dragger.height / 2f
            // Sends a touch at the handle's x, shifted vertically by dy; down time and meta state
            // are 0.
            fun touch(action: Int, dy: Float) =
                list.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y + dy, 0))
            touch(MotionEvent.ACTION_DOWN, 0f)
            // The move is split into two steps, ending one and a half rows above the press.
            touch(MotionEvent.ACTION_MOVE, -0.5f * row.height)
            touch(MotionEvent.ACTION_MOVE, -1.5f * row.height)
            touch(MotionEvent.ACTION_UP, -1.5f * row.height)
            idle()
            // The order is expected to be kept after leaving the page, which the rebuilt page
            // checks.
            page.onBackPressedDispatcher.onBackPressed()

            // A new activity built from the same intent, so the order shown is the one that was
            // stored.
            page = Robolectric.buildActivity(CodecsActivity::class.java, intent).setup().get()
            list = codecList(page)
            assertEquals(listOf("G.711a", "Opus", "G.729"), codecNames(list))

            // the next call is connected with the codec now first
            val calls: ActiveCallStorage = Injekt.get()
            // Dials "200" through the peer; only the call id is kept.
            val (callId, _) = peer.call(main, "200")
            peer.send("ANSWER $callId")
            await { calls.current?.status?.state == CallStates.CONNECTED }
            // PCMA/8000 is the RTP name of G.711 A-law at 8 kHz, so the codec moved to first place
            // was used.
            assertEquals("PCMA/8000", calls.current!!.codecName)
        } finally {
            // The peer is stopped before the main screen harness.
            peer.stop()
            standIn.stop()
        }
    }
}
