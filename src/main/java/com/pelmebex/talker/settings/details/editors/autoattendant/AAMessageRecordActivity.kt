/*
 * Drives a screen that records one audio message, plays it back with a seek bar for scrubbing,
 * then uploads it under a chosen name to the injected AutoAttendant. A single State value decides
 * what the action button does and what updateState renders, so each transition sets state and then
 * calls updateState. Recorder and player callbacks move the state forward, and the seek bar reads
 * and writes the player's data position. The OK item opens NameDialog, whose answer leads into
 * commitWithName, and each upload result is matched against uploadingTicket so that a cancelled
 * upload's late result is dropped.
 */
package com.pelmebex.talker.settings.details.editors.autoattendant

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.SeekBar

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ActivityAaMessageRecordBinding
import com.pelmebex.talker.main.details.chat.media.VoicePlayer

import java.io.File
import java.io.FileInputStream

import ellevio.mango.AutoAttendant.AutoAttendant
import ellevio.media.audio.mp3recorder.AudioRecorder
import ellevio.singletons.Clock
import ellevio.ui.dialogs.IndeterminateProgressDialog
import ellevio.ui.dialogs.ServiceAlertDialog
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.utils.configureBackNavigation
import ellevio.utils.generateUniqueInt
import ellevio.utils.safeDelete
import ellevio.utils.setOnClickOnceListener
import ellevio.utils.showWhenResumed
import ellevio.utils.takeIfNotEmpty
import ellevio.utils.uiHandler

import uy.kohesive.injekt.api.get
import uy.kohesive.injekt.injekt

class AAMessageRecordActivity : AppCompatActivity(), NameDialog.Listener{
    companion object {

        fun start(activity: AppCompatActivity) {
            activity.startActivity(Intent(activity, AAMessageRecordActivity::class.java))
        }
    }

    private lateinit var binding: ActivityAaMessageRecordBinding
    private lateinit var recorder: AudioRecorder
    /**
     * Path of the finished recording. Null or empty means there is nothing to play, delete or
     * upload, which hides the delete button and the OK item.
     */
    private var recordFileName: String? = null
    private lateinit var player: VoicePlayer
    /**
     * Drawable id of the current seek bar thumb. Starting at 0 means the first setProgressThumb
     * call always loads one.
     */
    private var progressThumb = 0
    private val autoAttendant: AutoAttendant = injekt.get()
    private val updateDurationTask = Runnable { runDurationUpdate() }
    private var seekWhilePlaying = false
    private var state: State = State.STOPPED
    private var waitDialog: IndeterminateProgressDialog? = null
    /**
     * Ticket of the upload in flight, or -1 when none is pending.
     */
    private var uploadingTicket: Int = -1
    /**
     * While RECORDING this holds the wall-clock start in milliseconds, which displayTime subtracts
     * from the current time.
     */
    private var time = System.currentTimeMillis()

    private fun setProgressThumb(value: Int) {
        // Skips reloading the drawable when the thumb is unchanged, since updateState calls this
        // on every transition.
        if(progressThumb == value)
            return
        progressThumb = value
        binding.seekBar.thumb = ContextCompat.getDrawable(this, progressThumb)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        recorder = AudioRecorder(this, recorderListener)
        player = VoicePlayer().also { it.listener = playerListener }

        binding = ActivityAaMessageRecordBinding.inflate(layoutInflater)
        setContentView(binding.root)

        adjustActivityInsets(StatusStyle.light, binding.root, binding.toolbar, binding.root, navigationBarStyle = NavigationStyle.transparent)
        configureBackNavigation(binding.toolbar, this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                backPressed()
            }
        })

        binding.deleteButton.setOnClickOnceListener {
            deleteRecording()
        }

        binding.actionButton.setOnClickOnceListener {
            // While SENDING the button does nothing, and updateState also disables it.
            when(state) {
                State.STOPPED -> startRecording()
                State.RECORDING -> stopRecording()
                State.RECORDED,
                State.PLAYBACK -> togglePlayback()
                State.SENDING -> {}
            }
        }
        binding.seekBar.setOnSeekBarChangeListener(seekBarListener)

        updateState()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_ok, menu)
        // The OK item shows only when a recording file exists and no upload is running.
        // setRecordFileName, commitWithName and cancelCommit call invalidateOptionsMenu so that
        // this is re-evaluated.
        val visible = !recordFileName.isNullOrEmpty() && state != State.SENDING
        menu.findItem(R.id.action_ok)?.let { it.isVisible = visible }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        if (item.itemId == R.id.action_ok) {
            showWhenResumed(NameDialog(), lifecycle, supportFragmentManager, NameDialog::class.java.name)
            true
        } else {
            super.onOptionsItemSelected(item)
        }

    private fun backPressed() {
        // Leaving discards any take, including one being sent. A STOPPED screen has nothing to
        // delete.
        if(state != State.STOPPED) {
            deleteRecording()
        }
        finish()
    }

    override fun onStop() {
        super.onStop()
        // A recording in progress is ended when the activity stops, so it lands in RECORDED.
        if(state == State.RECORDING) {
            stopRecording()
        }
    }

    // UI

    private fun updateState() {
        // Every widget here is derived only from state and hasRecord.
        binding.deleteButton.visibility = if(hasRecord) View.VISIBLE else View.INVISIBLE
        binding.actionButton.setImageResource(when(state) {
            State.STOPPED -> R.drawable.action_record
            State.RECORDING -> R.drawable.action_stop
            State.RECORDED -> R.drawable.action_play
            State.PLAYBACK -> R.drawable.action_pause
            State.SENDING -> R.drawable.action_play
        })
        binding.actionButton.isEnabled = state != State.SENDING
        binding.status.setText(when(state) {
            State.STOPPED -> R.string.aa_play_messages_hint_stopped
            State.RECORDING -> R.string.aa_play_messages_hint_recording
            State.RECORDED -> R.string.aa_play_messages_hint_recorded
            State.PLAYBACK -> R.string.aa_play_messages_hint_playback
            State.SENDING -> R.string.aa_play_messages_hint_sending
        })
        binding.timeValue.visibility = if(state != State.STOPPED && state != State.SENDING) View.VISIBLE else View.INVISIBLE
        binding.seekBar.visibility = if(state != State.STOPPED) View.VISIBLE else View.INVISIBLE
        setProgressThumb(if(hasRecord) R.drawable.progress_thumb_incoming else R.drawable.progress_thumb_invisible)
        updateTime()
    }

    private fun updateTime(animated: Boolean = true, skipProgressBar: Boolean = false) {
        // displayTime is in milliseconds and formatDuration gets whole seconds, so 65,400 ms
        // becomes 65.
        binding.timeValue.text = Clock.formatDuration(displayTime/1000)
        if(skipProgressBar)
            return
        // User drags pass animated = false, so the bar is set directly and does not lag behind the
        // thumb.
        if(animated)
            binding.seekBar.animateProgressTo(displayTime.toInt())
        else
            binding.seekBar.progress = displayTime.toInt()
    }

    // Recorder

    private val recorderListener = object: AudioRecorder.Listener {

        override fun onStartRecording(audioRecorder: AudioRecorder) {
            time = System.currentTimeMillis()
            state = State.RECORDING
            updateState()
            // Starts the 100 ms refresh loop that advances the label and bar during recording.
            runDurationUpdate()
        }

        override fun onStopRecording(audioRecorder: AudioRecorder, filename: String, durationMs: Long) {
            time = durationMs
            state = State.RECORDED
            setRecordFileName(filename)
            binding.seekBar.max = durationMs.toInt()
            // Parking the cursor at the end makes the bar show the whole take. When the player's
            // data duration equals this length, the first play starts from 0, because
            // resumePlayback restarts within playbackEndThreshold of the end.
            player.dataPositionMs = durationMs.toInt()
            updateState()
        }

        override fun onError(audioRecorder: AudioRecorder) {
            state = State.STOPPED
            updateState()
        }
    }

    private fun startRecording() {
        // Until the real length is known, the bar uses a ceiling of 5,000,000 in displayTime's
        // milliseconds. onStopRecording replaces it with the recorded duration.
        binding.seekBar.max = 5000*1000
        binding.seekBar.progress = 0
        recorder.record(20L * 1024 * 1024)
    }

    private fun stopRecording() {
        // Captures the elapsed time before the state changes, because displayTime stops computing
        // it once state leaves RECORDING.
        time = displayTime
        state = State.RECORDED
        binding.seekBar.progress = 0
        recorder.stop()
        updateState()
    }

    // Player

    private val playbackEndThreshold = 300
    private val playerListener = object : VoicePlayer.Listener {
        override fun onStart(positionMs: Int, totalMs: Int) {
            binding.seekBar.max = totalMs
            updateTime()
        }

        override fun onStop(positionMs: Int, totalMs: Int) {
            // onStartTrackingTouch stops the player on purpose. Returning here keeps the state at
            // PLAYBACK so that onStopTrackingTouch can resume.
            if(seekWhilePlaying)
                return
            state = State.RECORDED
            updateState()
        }

        override fun onSeek(positionMs: Int, totalMs: Int) {
            binding.seekBar.max = totalMs
            // During a drag the bar already follows the finger, so only the label is refreshed.
            updateTime(skipProgressBar = seekWhilePlaying)
        }

        override fun onError(error: String) {}
    }

    private fun togglePlayback() {
        if(player.isPlaying) {
            state = State.RECORDED
            player.stop()
        } else {
            state = State.PLAYBACK
            resumePlayback()
        }
        updateState()
    }

    private fun resumePlayback(at: Int? = null) {
        var position = recordFileName?.let { it } ?: return
        var offset = at ?: player.dataPositionMs
        // Start over when resuming right at the end of the recording
        if(player.dataDurationMs - offset < playbackEndThreshold)
            // With a 10,000 ms take and an offset of 9,800, only 200 ms remain, which is under
            // 300, so playback restarts at 0.
            offset = 0
        player.start(position, offset, 3)
    }

    // Seek bar

    private val seekBarListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            // Progress set by updateTime also fires this callback, so only moves made by the user
            // are acted on.
            if(!fromUser)
                return
            // onStartTrackingTouch has stopped the player, so a drag normally only stores the new
            // position.
            if(player.isPlaying)
                resumePlayback(progress)
            else {
                player.dataPositionMs = progress
                updateTime(false)
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {
            // Remembers whether playback was running so that it restarts at the new position when
            // the finger lifts.
            seekWhilePlaying = player.isPlaying
            player.stop()
        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {
            if(seekWhilePlaying)
                resumePlayback()
            seekWhilePlaying = false
        }
    }

    // Actions

    private fun deleteRecording() {
        // Stops whichever of the two is active before the file is deleted, and resets the position
        // so a new take starts at 0.
        recorder.stop()
        player.stop()
        player.dataPositionMs = 0
        state = State.STOPPED
        recordFileName?.let { File(it).safeDelete() }
        setRecordFileName(null)
        updateState()
    }

    override fun onNameEntered(name: String) {
        commitWithName(name)
    }

    override fun onNameCancel() {
        cancelCommit(null)
    }

    private fun commitWithName(messageName: String) {
        if(state == State.SENDING)
            return
        state = State.SENDING
        // Each attempt gets a fresh ticket. requestTicket captures it so the callback can tell
        // whether this attempt is still current.
        uploadingTicket = generateUniqueInt()
        val requestTicket = uploadingTicket
        updateState()
        invalidateOptionsMenu()

        var fullName = recordFileName ?: return
        fullName = fullName.takeIfNotEmpty() ?: return
        val dlg = IndeterminateProgressDialog(this).also {
            it.setCanceledOnTouchOutside(false)
            // Back or the Cancel button cancels the dialog, and the cancel listener abandons the
            // upload. A touch outside does nothing.
            it.setCancelable(true)
            it.setMessage(resources.getString(R.string.aa_play_messages_hint_sending))
            it.setButton(DialogInterface.BUTTON_NEGATIVE, resources.getString(R.string.btn_cancel)) { dialog,_-> dialog.cancel() }
            it.setOnDismissListener {
                waitDialog = null
            }
            it.setOnCancelListener { cancelCommit(null) }
        }
        dlg.show()
        waitDialog = dlg

        val fis = FileInputStream(File(fullName))
        autoAttendant.addMelody(fis, "audio/mpeg", messageName) { success ->
            // Ignore the result of an upload that was cancelled or replaced
            if(uploadingTicket != requestTicket)
                // If the user cancels ticket 7, uploadingTicket becomes -1, so the late result for
                // 7 stops here.
                return@addMelody
            waitDialog?.dismiss()
            if(success) {
                player.stop()
                finish()
            } else {
                cancelCommit(getString(R.string.aa_play_messages_upload_error))
            }
        }
    }

    private fun cancelCommit(error: String?) {
        // With the ticket at -1, any pending result is ignored. The take stays in RECORDED so that
        // the user can retry.
        uploadingTicket = -1
        state = State.RECORDED
        updateState()
        invalidateOptionsMenu()
        invalidateOptionsMenu()
        // A null error means the user cancelled, so no alert is shown.
        if(error != null) {
            val msg = getString(R.string.aa_play_messages_error, error)
            ServiceAlertDialog.show(this, msg)
        }
    }

    // Handlers

    private fun runDurationUpdate() {
        updateTime()
        // Removing any queued tick first keeps a single 100 ms loop, even when this is called
        // again.
        uiHandler.removeCallbacks(updateDurationTask)
        // The loop reposts only in RECORDING and PLAYBACK, and ends by itself once the state
        // leaves them.
        when(state) {
            State.STOPPED,
            State.RECORDED,
            State.SENDING -> {}
            State.RECORDING,
            State.PLAYBACK -> uiHandler.postDelayed(updateDurationTask, 100L)
        }
    }

    // Properties

    private fun setRecordFileName(value: String?) {
        recordFileName = value
        invalidateOptionsMenu()
    }

    private val hasRecord get() = !recordFileName.isNullOrEmpty()

    /**
     * Milliseconds shown by the label and the seek bar: elapsed time while recording, the player's
     * position once a take exists, and 0 otherwise.
     */
    private val displayTime: Long get() = when(state) {
        State.STOPPED -> 0L
        State.RECORDING -> System.currentTimeMillis() - time
        State.RECORDED -> player.dataPositionMs.toLong()
        State.PLAYBACK -> player.dataPositionMs.toLong()
        State.SENDING -> 0L
    }

    // State

    private enum class State {
        STOPPED,
        RECORDING,
        RECORDED,
        PLAYBACK,
        SENDING
    }
}
