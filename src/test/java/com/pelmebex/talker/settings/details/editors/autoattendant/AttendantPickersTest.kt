/*
 * The first test drives one auto-attendant rule editor through its pickers against a seeded
 * BackendServer. It picks a company group, uploads a greeting from a file, records a second one,
 * picks the uploaded greeting and switches the rule on. It then polls until the saved rule carries
 * the uploaded melody's id. Each picker is built from the intent its parent started, and results
 * go back through returnTo. The second test replaces ShadowAudioRecord's source so reads fail or
 * succeed. It then checks the order of AudioRecorder's listener calls and the reported duration.
 */
package com.pelmebex.talker.settings.details.editors.autoattendant

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.net.Uri
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import com.pelmebex.talker.R
import com.pelmebex.talker.settings.idle
import com.pelmebex.talker.settings.openSettings
import com.pelmebex.talker.settings.shownText
import com.pelmebex.talker.settings.startedForResult
import com.pelmebex.talker.settings.tapRow
import ellevio.mango.await
import ellevio.media.audio.mp3recorder.AudioRecorder
import ellevio.mango.AutoAttendant.AutoAttendant
import ellevio.mango.openMainScreen
import ellevio.singletons.Paths
import java.io.File
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * A rule's pickers: calls forwarded to a PBX group of the stand-in's company, and a greeting uploaded from a file
 * (AAMessageUploadActivity, from the message picker's add action) and picked, and one recorded (AAMessageRecordActivity);
 * the rule switched on is saved with the group and the greeting.
 */
@RunWith(RobolectricTestRunner::class)
class AttendantPickersTest {
    @Test
    fun groupAndUploadedMessageArePickedAndSaved() {
        val backend = stubserver.BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        try {
            val settings = openSettings(main)
            tapRow(settings, settings.getString(R.string.autoattendant_title))
            tapRow(settings, settings.getString(R.string.autoattendant_welcome_button))
            tapRow(settings, settings.getString(R.string.autoattendant_rule_n, 1))
            val rule = Robolectric.buildActivity(AARuleActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()

            // Calls go to the group "Sales", picked among the company's groups
            await { Injekt.get<AutoAttendant>().get().groups.isNotEmpty() }
            // The actions sheet's group entry is checked for visibility before the click; the
            // await above makes sure the groups have loaded by then.
            rule.findViewById<View>(R.id.actions).performClick()
            idle()
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.actionGroup).apply { assertEquals(View.VISIBLE, visibility) }.performClick()
            idle()
            val groupRequest = startedForResult(rule, AARulePickGroupActivity::class.java)
            val group = Robolectric.buildActivity(AARulePickGroupActivity::class.java, groupRequest.intent).setup().get()
            idle()
            tapRow(group, "Sales")
            // returnTo backs out of the group picker, which sets its result, and delivers that
            // result to the rule editor.
            returnTo(rule, groupRequest, group)

            // A greeting uploaded from a file, then picked
            rule.findViewById<View>(R.id.message).performClick()
            idle()
            val messageRequest = startedForResult(rule, AARulePickMessageActivity::class.java)
            val message = Robolectric.buildActivity(AARulePickMessageActivity::class.java, messageRequest.intent).setup().get()
            idle()
            // Opens the add sheet of the own-messages section and taps its upload item, which
            // starts AAMessageUploadActivity.
            addMessage(message, R.string.aa_play_messages_upload)
            val uploader = Robolectric.buildActivity(AAMessageUploadActivity::class.java, shadowOf(message).nextStartedActivity).setup().get()
            // The button starts a file chooser for a result; the file is written after the click
            // but before the faked result, so it exists when the uploader reads the Uri.
            uploader.findViewById<View>(R.id.uploadButton).performClick()
            // Writes 4096 bytes cycling 0..250, so the byte-for-byte check on the server can tell
            // the content apart from an empty or constant file.
            val file = File(uploader.cacheDir, "greeting.mp3").apply { writeBytes(ByteArray(4096) { (it % 251).toByte() }) }
            val fileRequest = shadowOf(uploader).nextStartedActivityForResult
            shadowOf(uploader).receiveResult(fileRequest.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            idle()
            (ShadowDialog.getLatestDialog() as AlertDialog).apply {
                findViewById<EditText>(R.id.name)!!.setText("Greeting")
                getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
            // The uploader finishes only after the upload is done, so the server state read next
            // already holds the melody.
            await { uploader.isFinishing }
            // single requires exactly one melody, which holds only because this runs before the
            // recording is added; getValue throws if that PBX entry is missing.
            val uploaded = backend.state.locked { backend.state.pbx.getValue("100001").melodies.single() }
            assertEquals("Greeting", uploaded["name"]!!.jsonPrimitive.content)
            assertTrue(backend.state.files[uploaded["file_id"]!!.jsonPrimitive.content]!!.contentEquals(file.readBytes()))
            idle()

            // A message recorded on the phone is uploaded too
            addMessage(message, R.string.aa_play_messages_record)
            val recorder = Robolectric.buildActivity(AAMessageRecordActivity::class.java, shadowOf(message).nextStartedActivity).setup().get()
            // The first click starts recording and the second stops it; the idle between them
            // waits past the button's guard.
            recorder.findViewById<View>(R.id.actionButton).performClick()
            // past the button's once-a-second guard
            idle(1500)
            recorder.findViewById<View>(R.id.actionButton).performClick()
            idle()
            // action_ok on the recorder opens the naming dialog, whose positive button starts the
            // upload.
            shadowOf(recorder).clickMenuItem(R.id.action_ok)
            idle()
            (ShadowDialog.getLatestDialog() as AlertDialog).apply {
                findViewById<EditText>(R.id.name)!!.setText("Voicemail")
                getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
            await { recorder.isFinishing }
            // its file is empty: the LAME stand-in encodes nothing
            assertTrue(backend.state.locked { backend.state.pbx.getValue("100001").melodies.any { it["name"]!!.jsonPrimitive.content == "Voicemail" } })
            idle()
            // Picking the row named Greeting selects the uploaded melody, not the recorded one, as
            // the rule's message.
            tapRow(message, "Greeting")
            returnTo(rule, messageRequest, message)

            // Switching the toggle on saves the rule and closes the editor, which the first await
            // waits for.
            rule.findViewById<SwitchCompat>(R.id.toggle).performClick()
            await { rule.isFinishing }
            await {
                // The one saved rule must have the uploaded melody's melody_id, and its actions
                // must include the JSON string "1"; until then await keeps polling.
                backend.state.locked { backend.state.accountByUser("alice")!!.rules.toList() }.singleOrNull()?.let {
                    it["melody_id"]?.jsonPrimitive?.content == uploaded["melody_id"]!!.jsonPrimitive.content && "\"1\"" in it["actions"].toString()
                } == true
            }
        } finally {
            standIn.stop()
        }
    }

    @Test
    fun recordingAfterFailedOneIsKept() {
        // results records the listener calls in order, and duration keeps the length reported by
        // the latest stop.
        val results = mutableListOf<String>()
        var duration = 0L
        val recorder = AudioRecorder(RuntimeEnvironment.getApplication(), object : AudioRecorder.Listener {
            override fun onStartRecording(audioRecorder: AudioRecorder) {}
            override fun onStopRecording(audioRecorder: AudioRecorder, filename: String, durationMs: Long) { results += "stopped"; duration = durationMs }
            override fun onError(audioRecorder: AudioRecorder) { results += "error" }
        })
        // the microphone fails the first recording, then works again
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Every read returns ERROR_INVALID_OPERATION, so the first recording ends through
            // onError.
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean) =
                AudioRecord.ERROR_INVALID_OPERATION
        })
        recorder.record()
        await { results.size == 1 }
        // Clearing the source restores normal reads, so the second recording stops cleanly through
        // onStopRecording.
        ShadowAudioRecord.clearSource()
        recorder.record()
        recorder.stop()
        await { results.size == 2 }
        assertEquals(listOf("error", "stopped"), results)

        // the file can't be opened: that recording fails, and the next one, in stereo, starts and
        // counts its duration per channel
        val folder = File(Paths.DIR_EXTERNAL_STORAGE_APPDATA, "Voice Messages")
        // Replacing the folder with an empty file means the recorder cannot create its output
        // there, so the third record call reports an error.
        folder.deleteRecursively()
        folder.writeText("")
        recorder.record()
        await { results.size == 3 }
        // Removing the blocking file lets the next recording create the folder again.
        folder.delete()
        var delivered = 0L
        // This source fills each request in full and adds up every short it hands out, which is
        // used to work out the expected duration.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean) =
                sizeInShorts.also { delivered += it }
        })
        // Records from the mic as 16-bit PCM at 44 100 Hz with 2 channels.
        recorder.record(config = AudioRecorder.Config(MediaRecorder.AudioSource.MIC, AudioFormat.ENCODING_PCM_16BIT, 44_100, 2, 7, 32))
        // Sleeping lets the recording thread read some data before stop.
        Thread.sleep(200)
        recorder.stop()
        await { results.size == 4 }
        ShadowAudioRecord.clearSource()
        assertEquals(listOf("error", "stopped", "error", "stopped"), results)
        // Duration in ms is 1000 × shorts / channels / sample rate; for example, 88 200 shorts in
        // stereo at 44 100 Hz give 1000 ms.
        assertEquals(1000 * delivered / 2 / 44_100, duration)
    }

    /** The message picker's add action, and in its sheet the item [title]. */
    private fun addMessage(message: Activity, title: Int) {
        (shownText(message.window.decorView, message.getString(R.string.aa_play_messages_my))!!.parent as View)
            .findViewById<View>(R.id.icon).performClick()
        idle()
        // The sheet's first AdapterView holds MenuItems; the item whose title matches is clicked
        // by its position and id.
        val sheet = views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<AdapterView<*>>().first()
        val item = (0 until sheet.adapter.count).first { (sheet.adapter.getItem(it) as MenuItem).title == message.getString(title) }
        sheet.performItemClick(null, item, sheet.adapter.getItemId(item))
        idle()
    }

    /** Leaves the picker [picker] by back, and hands its result to [to]. */
    private fun returnTo(to: Activity, request: org.robolectric.shadows.ShadowActivity.IntentForResult, picker: androidx.activity.ComponentActivity) {
        // The back press makes the picker set its result, which is then delivered to the activity
        // that started it.
        picker.onBackPressedDispatcher.onBackPressed()
        shadowOf(to).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        idle()
    }

    /** [root] and every view under it. */
    private fun views(root: View): List<View> = listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
}
