/*
 * Shows a screen that hands a video file to the injected FileTransferService for upload and turns
 * the service's callbacks into a progress bar. On success it closes itself, and on failure it
 * shows an error dialog. The companion's intent carries the chat id, file path and temporary flag,
 * and onCreate reads them, stores the file in a shared field and starts the upload. The same field
 * feeds a preview task that grabs a frame off the UI thread and posts it back to the preview view.
 * Closing the screen asks VideoConverter to kill the task for that file before finishing.
 */
package com.pelmebex.talker.main.details.chat.media

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.os.SystemClock
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.pelmebex.talker.App
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ActivityVideoConverterBinding
import java.io.File
import ellevio.messenger.FileTransferService
import ellevio.singletons.Log
import ellevio.singletons.Metrica
import ellevio.ui.dialogs.logged
import ellevio.utils.ONCE_CLICK_TIMEOUT
import ellevio.utils.TAG
import ellevio.utils.async
import ellevio.utils.createThemedYesNo
import ellevio.utils.makeStatusBarTranslucent
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView
import ellevio.utils.setWindowStatusBarColor
import ellevio.utils.uiHandler
import ellevio.utils.uiThread
import ellevio.utils.withFileUriPrefix
import uy.kohesive.injekt.api.get
import uy.kohesive.injekt.injekt

class VideoConverterActivity: AppCompatActivity() {

    companion object {
        private const val TAG = "VideoConverterActivity"
        private const val ARG_CHATID = "arg1"
        private const val ARG_FILE = "arg2"
        private const val ARG_TEMP = "arg4"

        /**
         * Only the file path travels in the intent, so onCreate rebuilds the File from that
         * string.
         */
        fun intent(context: Context, chatId: String, file: File, isTemporary: Boolean): Intent {
            return Intent(context, VideoConverterActivity::class.java)
                .putExtra(ARG_CHATID, chatId)
                .putExtra(ARG_FILE, file.path)
                .putExtra(ARG_TEMP, isTemporary)
        }
    }

    private lateinit var binding: ActivityVideoConverterBinding
    private val fileTransferService = injekt.get<FileTransferService>()
    private var file: File? = null
    private val handler = uiHandler
    /**
     * Wall-clock time of the last accepted preview request, read and set only by updatePreview to
     * throttle it.
     */
    private var lastUpdateTS = 0L


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityVideoConverterBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setWindowStatusBarColor(this, ContextCompat.getColor(this, R.color.colorStatusBar))
        makeStatusBarTranslucent(this)

        // Without extras there is nothing to upload, so the activity finishes without wiring the
        // close button or starting the upload.
        val extras = intent?.extras ?: return finish()
        binding.close.setOnClickListener { view ->
            // ignore repeated clicks on the same view within the click timeout
            val identityHashCode = System.identityHashCode(view)
            if (setOnClickOnceListener_lastView == identityHashCode &&
                SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT) return@setOnClickListener
            setOnClickOnceListener_lastView = identityHashCode
            setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
            // The file field is null until onCreate assigns it, and in that case no kill call is
            // made.
            file?.let { VideoConverter.killConvertTask(it) }
            finish() }
        binding.progress.progressDrawable = ContextCompat.getDrawable(this, R.drawable.progress_horizontal)
        binding.error.text = this.resources.getString(R.string.compressing_video)

        val chatId = extras.getString(ARG_CHATID, "")
        file = File(extras.getString(ARG_FILE, ""))
        val isTemporary = extras.getBoolean(ARG_TEMP)
        try {
            updatePreview()
            // success is tri-state: true fills the bar and finishes, false turns the bar red and
            // reports the error, and null is a progress tick. For a tick, progress is scaled to
            // the bar, so 0.25 with a max of 100 sets 25.
            fileTransferService.uploadVideo(chatId, file!!, isTemporary) { success, progress, error, convertedFile ->
               if (isFinishing) return@uploadVideo
               if (success == true) {
                   binding.progress.progress = binding.progress.max
                   finish()
               } else if (success == false) {
                   binding.progress.progressDrawable = ContextCompat.getDrawable(this, R.drawable.progress_horizontal_red)
                   showError(error, null)
               } else if (success == null) { // progress
                   binding.progress.progress = (progress * binding.progress.max).toInt()
                   }
            }
            Metrica.reportEvent(Metrica.Events.SEND_FILE)
        } catch (e: Throwable) {
            // Anything thrown while starting the preview or the upload goes through the same error
            // path as a failed callback.
            showError(e.message, e)
        }
    }

    /**
     * Always logs, but shows the dialog only when there is error text and the activity is still
     * alive, so a failure with a null message is only logged.
     */
    private fun showError(errorText: String?, e: Throwable?) {
        Log.e(this.TAG, errorText ?: "", e)
        if (errorText != null && !isFinishing)
            ErrorDialog().show(supportFragmentManager, "ErrorDialog")
    }

    private fun updatePreview() {
        // Requests within 2000 ms of the last accepted one are ignored. For example, a call at
        // 5000 after one at 3500 returns early. Removing before posting keeps at most one preview
        // task queued.
        if (System.currentTimeMillis() - lastUpdateTS < 2000) return
        lastUpdateTS = System.currentTimeMillis()
        handler.removeCallbacks(updatePreviewTask)
        handler.post(updatePreviewTask)
    }


    private val updatePreviewTask = Runnable {
        // Copies the field into a local so the null check and the later use see the same File.
        val file = file
        if (file != null) {
            val fileUri = file.withFileUriPrefix()
            if (fileUri != null) {
                async {
                    var bmp: Bitmap? = null
                    var retriever: MediaMetadataRetriever? = null
                    try {
                        retriever = MediaMetadataRetriever()
                        retriever.setDataSource(this@VideoConverterActivity, fileUri)
                        bmp = retriever.getFrameAtTime(-1, MediaMetadataRetriever.OPTION_NEXT_SYNC)
                    } catch (e: Throwable) {
                        Log.e(this@VideoConverterActivity.TAG, "#updatePreviewTask " + e.message)
                    } finally {
                        // The retriever is released whether or not extraction failed, and in the
                        // failure case bmp stays null.
                        retriever?.release()
                    }
                    uiThread {
                        // The preview is only replaced when a frame was extracted and the screen
                        // is not closing.
                        if (bmp != null && !isFinishing) {
                            binding.preview.setImageBitmap(bmp)
                            binding.preview.invalidate()
                        }
                    }
                }
            }
        }
    }

    /**
     * Both pressing OK and any other dismissal finish the host activity, so the screen never stays
     * open behind an error.
     */
    class ErrorDialog: DialogFragment() {
        @Suppress("Unused")
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val dialog = this
            // Falls back to App.instance as the context when the fragment is not attached to one.
            val builder = AlertDialog.Builder(context ?: App.instance).logged
                .setTitle(R.string.compressing_video_error)
                .setPositiveButton(R.string.btn_ok) { _, _ ->  dialog.activity?.finish()}
            return builder.createThemedYesNo()
        }

        override fun onDismiss(dialog: DialogInterface) {
            super.onDismiss(dialog)
            activity?.finish()
        }
    }
}
