/*
 * Plays a call recording inside an activity: it gets a link for the message's sid, downloads the
 * file through AudioFilePlayer, then shows play/pause, a seek bar and a speed picker. A four-value
 * state machine (GET_LINK, DOWNLOAD_FILE, PLAY_FILE, ERROR) drives the screen; setState redraws
 * the views and starts the next async step, and player callbacks post their results back into it.
 * onCreate restores link, file and state and picks a starting state, onResumeFragments initializes
 * the player and applies that state, and onPause releases the player. The share menu fetches a
 * fresh link behind a cancellable progress dialog, then forwards the message or sends the link as
 * text, and the error dialog closes the activity however it is left.
 */
package com.pelmebex.talker.main.details.call

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.SystemClock
import android.view.GestureDetector
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ActivityPlayerBinding
import com.pelmebex.talker.pick.ForwardingActivity
import java.io.File
import ellevio.api.JsonDraft
import ellevio.audio2.sensors.ProximitySensor
import ellevio.audio2.sensors.ScreenLockSensor
import ellevio.classes.AudioFilePlayer
import ellevio.config.BuildType
import ellevio.messenger.CallMessage
import ellevio.messenger.CallRecordMessage
import ellevio.messenger.Message
import ellevio.messenger.Profile
import ellevio.messenger.toText
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.ui.dialogs.IndeterminateProgressDialog
import ellevio.ui.dialogs.getLogged
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.utils.ONCE_CLICK_TIMEOUT
import ellevio.utils.configureBackNavigation
import ellevio.utils.createThemedYesNo
import ellevio.utils.isInternetAvailable
import ellevio.utils.requirePermission
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView
import ellevio.utils.showWhenResumed
import ellevio.utils.toString
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Activity that owns one AudioFilePlayer, the sensors and the UI state; the message to play
 * arrives as JSON in the launch intent under INTENT_MESSAGE.
 */
class CallRecordPlayer : AppCompatActivity() {
    private val profile: Profile = Injekt.get()
    /**
     * Stays Message.EMPTY when the intent JSON is missing or fails to parse.
     */
    private var message: Message = Message.EMPTY
    /**
     * Created anew on every resume in onResumeFragments, so it must not be used before the first
     * resume.
     */
    private lateinit var proximitySensor: ProximitySensor
    private lateinit var screenLocker: ScreenLockSensor
    /**
     * The current screen state; validateState may change it without redrawing, and setState both
     * changes and redraws it.
     */
    private var state = PlayerState.GET_LINK
    /**
     * The download link from getCallRecordLink, kept across recreation so a restored activity can
     * skip straight to downloading.
     */
    private var link: String? = null
    /**
     * Local path of a downloaded, non-empty recording; while it is null, playback cannot start.
     */
    private var file: String? = null
    /**
     * Last error text from the link or download callbacks, shown in the ERROR state or falling
     * back to the generic "unavailable" string.
     */
    private var error: String? = null
    private val hasPlaybackSpeed: Boolean = true
    /**
     * The chosen speed, applied to the player and echoed in the speed label by setPlaybackSpeed.
     */
    private var playbackSpeed: Float = 1f
    /**
     * Generation counter for share/forward link requests: getLink captures it, and cancelShare
     * bumps it so that a late result is ignored.
     */
    private var shareId: Int = 0
    private val profileListener = object : Profile.Listener {
        // Closes the player as soon as the profile loses the right to listen to call records.
        override fun onUserPermissionsChanged() {
            checkUserPermissionsChanged()
        }
    }
    private lateinit var binding: ActivityPlayerBinding
    /**
     * Player callbacks; UI changes here only take effect while the screen is in PLAY_FILE, except
     * seek updates and errors.
     */
    private val playerListener = object : AudioFilePlayer.Listener {
        override fun onStart() {
            // Playback start turns on the screen lock and the proximity sensor only after the file
            // is ready.
            if (state == PlayerState.PLAY_FILE) {
                screenLocker.enabled = true
                // While playing, the sensor switches the output variant each time the phone moves
                // toward or away from the face; readings that arrive after leaving PLAY_FILE are
                // dropped.
                proximitySensor.start { isNearToTheFace ->
                    if (state != PlayerState.PLAY_FILE)
                        return@start
                    if (isNearToTheFace)
                        // Near the face, the stream type is switched with argument 0; otherwise
                        // with 3 and the extra flag set.
                        player.changeStreamType(file ?: "", 0)
                    else
                        player.changeStreamType(file ?: "", 3, true)
                }
                // Redraws so the button shows the pause icon.
                updateView()
            }
        }

        // On stop, an ended track is rewound so the next press plays from the start.
        override fun onStop() {
            val positionS = player.dataPositionMs / 1000
            val totalS = player.dataDurationMs / 1000
            // Compared in whole seconds after integer division: 60,100 ms of 60,200 ms gives 60 >=
            // 60 and rewinds, while 59,800 ms gives 59 and does not.
            if (positionS >= totalS) {
                player.dataPositionMs = 0
                binding.seekBar.progress = 0
            }
            if (state == PlayerState.PLAY_FILE)
                updateView()
            // The sensors are turned off on every stop, in any state.
            proximitySensor.stop()
            screenLocker.enabled = false
        }

        // The seek bar works in whole seconds: positionMs 75,400 and totalMs 180,900 set progress
        // 75 and max 180.
        override fun onSeek(positionMs: Int, totalMs: Int) {
            binding.seekBar.max = totalMs / 1000
            binding.seekBar.progress = positionMs / 1000
        }

        // Any player error turns into the ERROR state plus the error dialog, which finishes the
        // activity.
        override fun onError(error: String) {
            showErrorDialog(error)
        }

        override fun onDownloadProgress(progress: Float) {
        }

        // Keeps the path only if the file exists and is non-empty; otherwise file stays null
        // (DOWNLOAD_FILE cleared it), so checkFileDuration shows the error.
        override fun onDownloadResult(msgSid: Long, file: String?, error: String?) {
            if (file != null && File(file).exists() && File(file).length() > 0)
                this@CallRecordPlayer.file = file
            this@CallRecordPlayer.error = error
            checkFileDuration()
        }
    }
    /**
     * Built at construction with playerListener; it is initialized on each resume and released on
     * pause and on destroy.
     */
    private val player: AudioFilePlayer = AudioFilePlayer(playerListener)

    /**
     * Called by SpeedDialog; it stores the speed, passes it to the player and updates the label.
     */
    private fun setPlaybackSpeed(value: Float) {
        playbackSpeed = value
        player.playbackSpeed = value
        binding.speedLabel.text = "${playbackSpeed.toString(2)}x"
    }

    /**
     * Inflates the layout, reads the message, restores link/file/state, and wires the buttons;
     * nothing is downloaded here, because the state is only applied in onResumeFragments.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        adjustActivityInsets(StatusStyle.dark, null, binding.toolbar, binding.seekPanel)
        configureBackNavigation(binding.toolbar, this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finish()
            }
        })

        // A parse failure is logged and leaves message at its EMPTY value.
        message = try {
            val messageJson = intent.extras?.getString(INTENT_MESSAGE) ?: ""
            Message.fromJson(messageJson)
        } catch (e: Exception) {
            Log.w(Message::class.java.name, e)
            if (BuildType.devFeatures.logs.showValidationExceptions)
                null
            else
                null
        } ?: message

        // Restored before validateState, so a file already downloaded before recreation skips the
        // link and download steps.
        link = savedInstanceState?.getString(ARG_LINK)
        file = savedInstanceState?.getString(ARG_FILE)

        val callRecord: Message = message
        supportActionBar?.also {
            // The title comes from the record type for both message kinds that carry one, and any
            // other message gets the generic title; the share dialog later reuses this title.
            val title = when (callRecord) {
                is CallMessage -> callRecord.data.callRecord.type.toText(context = this)
                is CallRecordMessage -> callRecord.data.type.toText(context = this)
                else -> resources.getString(R.string.call_record_title)
            }
            it.title = title
        }

        binding.startStopButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Debounce: a second press on the same view within ONCE_CLICK_TIMEOUT ms is
                // ignored. The last view and time are shared with other handlers that use these
                // globals, and views are told apart by identity hash code.
                val identityHashCode = System.identityHashCode(v)
                if (setOnClickOnceListener_lastView == identityHashCode
                        && SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT)
                    return
                setOnClickOnceListener_lastView = identityHashCode
                setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()

                // Presses do nothing until the file is ready; in PLAY_FILE they toggle between
                // stop and start, and -1 is passed as the start position.
                if (state == PlayerState.PLAY_FILE) {
                    if (player.isPlaying()) {
                        player.stop()
                    } else {
                        this@CallRecordPlayer.file?.also { player.start(it, -1) }
                    }
                }
            }
        })
        // Uses the same shared debounce as the start button, then shows the speed list once the
        // activity is resumed.
        binding.speedButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val identityHashCode = System.identityHashCode(v)
                if (setOnClickOnceListener_lastView == identityHashCode
                        && SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT)
                    return
                setOnClickOnceListener_lastView = identityHashCode
                setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()

                val dialog = SpeedDialog.newInstance()
                dialog.showWhenResumed(lifecycle, supportFragmentManager, dialog.javaClass.name)
            }
        })
        binding.seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Progress is in seconds, so a user drag to 75 restarts a playing file at 75,000 ms;
            // when paused, it only moves the stored position.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    if (player.isPlaying()) {
                        this@CallRecordPlayer.file?.also { player.start(it, progress * 1000) }
                    } else {
                        val data = player
                        data.dataPositionMs = seekBar.progress * 1000
                    }
                }
                // Labels are refreshed for every change, whether from the user or from onSeek, and
                // are given whole seconds: the elapsed time and the time left (max minus
                // progress).
                binding.seekElapsed.text = Clock.formatDuration(seekBar.progress.toLong())
                binding.seekRemaining.text = "-" + Clock.formatDuration((seekBar.max - seekBar.progress).toLong())
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        // The state is stored by enum name in onSaveInstanceState and read back with valueOf; a
        // fresh start begins at GET_LINK.
        state = savedInstanceState?.getString(ARG_STATE)?.let { PlayerState.valueOf(it) } ?: PlayerState.GET_LINK
        validateState()
    }

    /**
     * Saves state, link and file so that recreation resumes where the player left off; nulls are
     * simply left out.
     */
    public override fun onSaveInstanceState(savedInstanceState: Bundle) {
        savedInstanceState.putString(ARG_STATE, state.toString())
        link?.also { savedInstanceState.putString(ARG_LINK, it) }
        file?.also { savedInstanceState.putString(ARG_FILE, it) }
        super.onSaveInstanceState(savedInstanceState)
    }

    /**
     * Re-initializes the player released in onPause and applies the current state; that starts the
     * link request or download if needed, so every resume in a non-final state repeats that step.
     */
    override fun onResumeFragments() {
        super.onResumeFragments()
        val data = player
        data.initialize()
        updateView()

        proximitySensor = ProximitySensor(this)
        screenLocker = ScreenLockSensor(this)

        // The listener is added here and removed in onPause; the check right after catches
        // permission changes made while paused.
        profile.addListener(profileListener)
        checkUserPermissionsChanged()
    }

    /**
     * Stops playback resources and sensors on every pause; onResumeFragments rebuilds them.
     */
    override fun onPause() {
        profile.removeListener(profileListener)
        player.release()
        proximitySensor.stop()
        screenLocker.enabled = false
        super.onPause()
    }

    override fun onDestroy() {
        player.release()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menuInflater.inflate(R.menu.menu_share, menu)
        // Share appears only in PLAY_FILE; setState calls invalidateOptionsMenu after each change
        // so that this is re-evaluated.
        menu.findItem(R.id.action_share)?.isVisible = state == PlayerState.PLAY_FILE
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                this.finish()
                true
            }
            R.id.action_share -> {
                val title = supportActionBar?.title?.toString() ?: ""
                // The forward option is offered only when the user has either kind of chat access.
                val hasChats = profile.permissions.let { it.chatAccess || it.vksChatAccess }
                val dialog = ShareDialog.newInstance(title, hasChats)
                dialog.showWhenResumed(lifecycle, supportFragmentManager, dialog.javaClass.name)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Handles the storage request made by validateState or DOWNLOAD_FILE. The work is posted to
     * the button's queue so that it runs after this callback returns.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == STORAGE_PERMISSION_REQUEST) {
            // Granted: the current state is re-applied, which retries the step that waited for the
            // permission. Denied or empty result: the "not enough space" error is shown and the
            // activity finishes.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                binding.startStopButton.post { updateView() }
            } else {
                binding.startStopButton.post { showErrorDialog(R.string.error_not_enough_space) }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Runs on each resume and each profile permission change.
     */
    private fun checkUserPermissionsChanged() {
        if (!profile.permissions.callRecordsListen)
            finish()
    }

    /**
     * Picks the starting state without redrawing. ERROR is kept as is, and without storage
     * permission the restored state also stays as is.
     */
    private fun validateState() {
        if (state == PlayerState.ERROR)
            return
        if (!requirePermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, STORAGE_PERMISSION_REQUEST))
            return

        // A file found locally for this message (player.isFileExists) counts as downloaded.
        if (file == null)
            file = player.isFileExists(message)

        // Priority: local file, then known link, then fetching a link. For example, a restored
        // link with no file gives DOWNLOAD_FILE.
        state = if (file != null)
            PlayerState.PLAY_FILE
        else if (link != null)
            PlayerState.DOWNLOAD_FILE
        else
            PlayerState.GET_LINK
    }

    private fun updateView() {
        setState(state)
    }

    /**
     * Records the text, shows the ERROR screen and opens at most one error dialog, checked by tag;
     * a failure to show it is only logged.
     */
    private fun showErrorDialog(errorText: String) {
        error = errorText
        setState(PlayerState.ERROR)
        val tag = "ErrorDialog"
        if (supportFragmentManager.findFragmentByTag(tag) == null)
            try {
                ErrorDialog.newInstance(errorText).show(supportFragmentManager, tag)
            } catch (th: Throwable) {
                Log.e("CallRecordPlayer", "#showErrorDialog exception: ${th.message}", th)
            }
    }

    private fun showErrorDialog(errorRes: Int) {
        showErrorDialog(resources.getString(errorRes))
    }

    /**
     * Applies a state and starts its async work. If the message has no sid, nothing happens, and
     * state is not updated either.
     */
    private fun setState(newState: PlayerState) {
        val msgSid: Long = message.sid ?: return

        state = newState
        when (newState) {
            PlayerState.GET_LINK        -> { // just start, try to get link
                binding.progressError.visibility = View.INVISIBLE
                binding.startStopButton.visibility = View.INVISIBLE
                binding.speedButton.visibility = View.INVISIBLE
                binding.seekPanel.visibility = View.INVISIBLE
                binding.progressDownload.visibility = View.VISIBLE

                // With no connection, the flow goes straight to the error dialog instead of asking
                // for a link.
                if (!isInternetAvailable(this)) {
                    showErrorDialog(resources.getString(R.string.error_no_internet_connection))
                    return
                }

                // The callback posts back to the button's queue before changing state; a null link
                // leads to ERROR, which shows only the stored error text, with no dialog.
                player.getCallRecordLink(msgSid) { _, link, error ->
                    this.error = error
                    this.link = link

                    binding.startStopButton.post {
                        if (this.link != null)
                            setState(PlayerState.DOWNLOAD_FILE)
                        else
                            setState(PlayerState.ERROR)
                    }
                }
            }

            PlayerState.DOWNLOAD_FILE   -> { // try to download file if link available
                // The old path is cleared so that only onDownloadResult can supply a new file.
                file = null
                if (this.link == null) {
                    showErrorDialog(error ?: resources.getString(R.string.call_record_unavailable))
                    return
                }

                binding.progressError.visibility = View.INVISIBLE
                binding.startStopButton.visibility = View.INVISIBLE
                binding.speedButton.visibility = View.INVISIBLE
                binding.seekPanel.visibility = View.INVISIBLE
                binding.progressDownload.visibility = View.VISIBLE

                // Without storage permission the spinner stays up, and the permission result
                // re-applies this state.
                if (!requirePermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, STORAGE_PERMISSION_REQUEST))
                    return
                // The result arrives in onDownloadResult, which calls checkFileDuration.
                link?.also { player.downloadFile(message, it) }
            }

            PlayerState.ERROR -> {
                // Only the error text and visibility change here; the dialog that finishes the
                // activity comes from showErrorDialog.
                binding.progressError.text = this.error ?: resources.getString(R.string.call_record_unavailable)
                binding.progressDownload.visibility = View.INVISIBLE
                binding.startStopButton.visibility = View.INVISIBLE
                binding.speedButton.visibility = View.INVISIBLE
                binding.seekPanel.visibility = View.INVISIBLE
                binding.progressError.visibility = View.VISIBLE
            }

            PlayerState.PLAY_FILE -> { // show controls
                // The icon reflects the player's current state, so onStart and onStop redraw
                // through updateView.
                binding.startStopButton.setImageResource(
                        if (player.isPlaying()) R.drawable.call_record_pause else R.drawable.call_record_play)
                binding.progressDownload.visibility = View.INVISIBLE
                binding.progressError.visibility = View.INVISIBLE
                binding.startStopButton.visibility = View.VISIBLE
                binding.speedButton.visibility = if (hasPlaybackSpeed) View.VISIBLE else View.GONE
                binding.seekPanel.visibility = View.VISIBLE
                // Always posts a duration check; because the state is already PLAY_FILE, it will
                // not call setState again.
                checkFileDuration()
            }
        }
        this.invalidateOptionsMenu()
    }

    /**
     * Runs on the button's queue. A file moves the screen to PLAY_FILE and fills the seek max once
     * (only while max is 0, in seconds); no file shows the error dialog.
     */
    private fun checkFileDuration() {
        binding.startStopButton.post {
            val it = file
            if (it != null) {
                if (binding.seekBar.max == 0)
                    binding.seekBar.max = player.getFileDuration(it) / 1000
                if (state != PlayerState.PLAY_FILE)
                    setState(PlayerState.PLAY_FILE)
            } else {
                showErrorDialog(error ?: resources.getString(R.string.call_record_unavailable))
            }
        }
    }

    private fun dismissProgressDialog() {
        (supportFragmentManager.findFragmentByTag("ProgressDialog") as? DialogFragment)?.dismiss()
    }

    /**
     * Requests a fresh link for sharing. A spinner is shown, and the result is delivered only if
     * no cancel or newer request happened in between.
     */
    private fun getLink(succeeded: (Long, String) -> Unit) {
        val msgSid: Long = message.sid ?: return

        if (!isInternetAvailable(this)) {
            showErrorDialog(resources.getString(R.string.error_no_internet_connection))
            return
        }

        ProgressShareDialog().show(supportFragmentManager, "ProgressDialog")
        // Captured generation: for example, startId 3 with a later cancelShare making shareId 4
        // means the result only closes the spinner.
        val startId: Int = ++shareId
        player.getCallRecordLink(msgSid) { _, link, error ->
            binding.startStopButton.post {
                if (shareId != startId)
                    dismissProgressDialog()
                else {
                    dismissProgressDialog()
                    // A blank link calls nothing; the error dialog appears only when an error came
                    // with a null link.
                    if (!link.isNullOrBlank())
                        succeeded(msgSid, link)
                    if (error != null && link == null)
                        showErrorDialog(resources.getString(R.string.call_record_unavailable))
                }
            }
        }
    }

    /**
     * Called from ShareDialog. It stores the fresh link, then opens forwarding only if the loaded
     * message still has the sid the link was requested for.
     */
    fun forward() {
        getLink { msgSid, link ->
            this.link = link
            if (message.sid == msgSid)
                ForwardingActivity.show(this, JsonDraft.ForwardList.fromMessage(message))
        }
    }

    /**
     * Called from ShareDialog; it sends the link as plain text through the system chooser.
     */
    fun share() {
        getLink { _, link ->
            this.link = link
            val dataIntent = Intent(Intent.ACTION_SEND)
            dataIntent.type = "text/plain"
            dataIntent.putExtra(Intent.EXTRA_TEXT, link)
            startActivity(Intent.createChooser(dataIntent, resources.getString(R.string.action_share)))
        }
    }

    /**
     * Called when the progress dialog is cancelled or dismissed, so any pending link result is
     * ignored.
     */
    fun cancelShare() {
        shareId++
    }

    /**
     * Normal order is GET_LINK, DOWNLOAD_FILE, PLAY_FILE; ERROR ends the flow, because its dialog
     * finishes the activity.
     */
    enum class PlayerState {
        GET_LINK,
        DOWNLOAD_FILE,
        ERROR,
        PLAY_FILE
    }

    /**
     * Shows the error text. Pressing OK, cancelling or dismissing it all finish the host activity.
     */
    class ErrorDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // Guards against missing arguments, so that a dialog made without newInstance shows an
            // empty message.
            if (arguments == null)
                arguments = Bundle()

            val errorText = arguments!!.getString(ARG_ERROR)
            return AlertDialog.Builder(requireContext())
                    .getLogged()
                    .setMessage(errorText)
                    .setCancelable(true)
                    .setPositiveButton(R.string.action_ok) { dialog, which ->
                        this@ErrorDialog.activity?.finish()
                    }
                    .createThemedYesNo()
        }

        override fun onCancel(dialog: DialogInterface) {
            super.onCancel(dialog)
            this.activity?.finish()
        }

        override fun onDismiss(dialog: DialogInterface) {
            super.onDismiss(dialog)
            this.activity?.finish()
        }

        companion object {
            private val ARG_ERROR = "error"

            fun newInstance(error: String): ErrorDialog {
                val dialog = ErrorDialog()
                val args = Bundle()
                args.putString(ARG_ERROR, error)
                dialog.arguments = args
                return dialog
            }
        }
    }

    /**
     * Lists the fixed speed choices and applies the chosen one to the host player.
     */
    class SpeedDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val userSpeedCoeffs: FloatArray = floatArrayOf(1f, 1.5f, 2f, 2.5f)

            return AlertDialog.Builder(requireContext())
                    .setTitle(R.string.call_record_playback_speed)
                    .setItems(Array(userSpeedCoeffs.size) { i -> "${userSpeedCoeffs[i].toString(2)}x" }) { dialog, which ->
                        dialog.dismiss()
                        // Out-of-range positions are ignored; the host is reached only if it is a
                        // CallRecordPlayer.
                        if (which < 0 || which >= userSpeedCoeffs.size)
                            return@setItems
                        (this@SpeedDialog.activity as? CallRecordPlayer)?.setPlaybackSpeed(userSpeedCoeffs[which])
                    }
                    .createThemedYesNo()
        }

        companion object {
            fun newInstance(): SpeedDialog {
                return SpeedDialog()
            }
        }
    }

    /**
     * Offers share, plus forward when hasChats is true; the string ids double as action keys.
     */
    class ShareDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val hasChats = arguments?.getBoolean(ARG_HAS_CHATS) ?: false
            val title = arguments?.getString(ARG_TITLE) ?: ""
            val items: ArrayList<Int> = ArrayList()
            if (hasChats)
                items.add(R.string.call_record_forward)
            items.add(R.string.call_record_share)

            return AlertDialog.Builder(requireContext())
                    .setTitle(title)
                    .setItems(items.map { resources.getString(it) }.toTypedArray()) { dialog, which ->
                        dialog.dismiss()
                        // The tapped position is mapped back through the same list: with hasChats
                        // false, items is [share], so position 0 shares.
                        when (items[which]) {
                            R.string.call_record_forward    -> (this@ShareDialog.activity as? CallRecordPlayer)?.forward()
                            R.string.call_record_share      -> (this@ShareDialog.activity as? CallRecordPlayer)?.share()
                        }
                    }
                    .createThemedYesNo()
        }

        companion object {
            private val ARG_TITLE = "title"
            private val ARG_HAS_CHATS = "hasChats"

            fun newInstance(title: String, hasChats: Boolean): ShareDialog {
                val dialog = ShareDialog()
                val args = Bundle()
                args.putString(ARG_TITLE, title)
                args.putBoolean(ARG_HAS_CHATS, hasChats)
                dialog.arguments = args
                return dialog
            }
        }
    }

    /**
     * Cancellable spinner shown by getLink; closing it in any way bumps shareId so that the
     * pending result is dropped.
     */
    class ProgressShareDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return IndeterminateProgressDialog(requireContext()).also {
                it.setMessage(resources.getString(R.string.please_wait))
                it.setCancelable(true)
            }
        }

        override fun onCancel(dialog: DialogInterface) {
            super.onCancel(dialog)
            (activity as? CallRecordPlayer)?.cancelShare()
        }

        override fun onDismiss(dialog: DialogInterface) {
            super.onDismiss(dialog)
            (activity as? CallRecordPlayer)?.cancelShare()
        }
    }

    /**
     * Sorts touches into swipe and scroll events on the dominant axis, through open hooks that do
     * nothing unless a subclass overrides them.
     */
    open class OnSwipeTouchListener(context: Context) : View.OnTouchListener {
        private val gestureDetector = GestureDetector(context, GestureListener())

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            return gestureDetector.onTouchEvent(event)
        }

        private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
            /**
             * Returning true claims the gesture, so that the detector keeps sending the scroll and
             * fling events that follow.
             */
            override fun onDown(e: MotionEvent): Boolean {
                return true
            }

            /**
             * A fling counts as a swipe only along its longer axis, and only if both distance and
             * velocity exceed 100; a tie goes to vertical. For example, dx 150, dy 40, vx 300
             * calls onSwipeHorizontal(150).
             */
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                e1 ?: return false

                val distanceX = e2.x - e1.x
                val distanceY = e2.y - e1.y
                if (Math.abs(distanceX) > Math.abs(distanceY)) {
                    if (Math.abs(distanceX) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        this@OnSwipeTouchListener.onSwipeHorizontal(distanceX)
                        return true
                    }
                } else if (Math.abs(distanceY) >= Math.abs(distanceX)) {
                    if (Math.abs(distanceY) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        this@OnSwipeTouchListener.onSwipeVertical(distanceY)
                        return true
                    }
                }

                return false
            }

            /**
             * Each scroll step goes to the hook for the larger axis, with a tie going to vertical;
             * the distances are GestureDetector's deltas since the previous event.
             */
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                if (Math.abs(distanceX) > Math.abs(distanceY)) {
                    this@OnSwipeTouchListener.onScrollHorizontal(distanceX)
                    return true
                } else if (Math.abs(distanceY) >= Math.abs(distanceX)) {
                    this@OnSwipeTouchListener.onScrollVertical(distanceY)
                    return true
                }

                return false
            }
        }

        open fun onSwipeHorizontal(distance: Float) {}
        open fun onSwipeVertical(distance: Float) {}
        open fun onScrollHorizontal(distance: Float) {}
        open fun onScrollVertical(distance: Float) {}

        companion object {
            private val SWIPE_DISTANCE_THRESHOLD = 100
            private val SWIPE_VELOCITY_THRESHOLD = 100
            private val SCROLL_DISTANCE_THRESHOLD = 100
        }
    }

    /**
     * Keys for the intent extra and saved state, and the storage permission request code checked
     * in onRequestPermissionsResult.
     */
    companion object {
        private val STORAGE_PERMISSION_REQUEST = 1
        private val ARG_LINK = "link"
        private val ARG_FILE = "file"
        private val ARG_STATE = "state"
        private val INTENT_MESSAGE = "message"

        /**
         * Launches the player with the message serialized as JSON; onCreate parses it back with
         * Message.fromJson.
         */
        fun showPlayer(context: Context, message: CallMessage) {
            context.startActivity(
                    Intent(context, CallRecordPlayer::class.java)
                            .putExtra(INTENT_MESSAGE, message.toJson())
            )
        }

        fun showPlayer(context: Context, message: CallRecordMessage) {
            context.startActivity(
                    Intent(context, CallRecordPlayer::class.java)
                            .putExtra(INTENT_MESSAGE, message.toJson())
            )
        }
    }
}
