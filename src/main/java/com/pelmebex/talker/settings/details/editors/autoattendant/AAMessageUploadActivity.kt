/*
 * Lets the user pick an audio file, name it and upload it to the auto attendant with a live
 * progress bar. Picking goes through a system content chooser whose result arrives in
 * onActivityResult2, where the size is checked. The name dialog then calls back into
 * onNameEntered, which opens the stream, wraps it so byte counts update the seek bar, and hands it
 * to addMelody. selectedUri and selectedName carry the pick across this gap between the chooser
 * result and the dialog callback.
 */
package com.pelmebex.talker.settings.details.editors.autoattendant

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ActivityAaMessageUploadBinding
import java.io.InputStream
import ellevio.classes.ProgressInputStream
import ellevio.mango.AutoAttendant.AutoAttendant
import ellevio.singletons.Log
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.utils.ActivityWithResult
import ellevio.utils.TAG
import ellevio.utils.configureBackNavigation
import ellevio.utils.getFileName
import ellevio.utils.getInputStreamSize
import ellevio.utils.getMimeType
import ellevio.utils.limitMin
import ellevio.utils.openContentInputStream
import ellevio.utils.setOnClickOnceListener
import ellevio.utils.showWhenResumed
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class AAMessageUploadActivity: ActivityWithResult(), NameDialog.Listener {

    /**
     * Resolved from the Injekt registry when the activity is constructed, so a binding for
     * AutoAttendant must already exist by then.
     */
    private val autoAttendant: AutoAttendant = Injekt.get()

    /**
     * Set on every successful pick, even one later rejected as too large, and read by
     * commitWithName after the name dialog closes.
     */
    private var selectedUri: Uri? = null
    private var selectedName: String? = null

    private lateinit var binding: ActivityAaMessageUploadBinding

    companion object {

        private const val REQUEST_FILE = 1
        /**
         * 20 × 1024 × 1024 bytes, which matches the 20 passed into the size error text.
         */
        private const val FILE_SIZE_LIMIT = 20971520

        fun start(activity: AppCompatActivity) {
            activity.startActivity(
                    Intent(activity, AAMessageUploadActivity::class.java))
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityAaMessageUploadBinding.inflate(layoutInflater)
        setContentView(binding.root)

        with(binding) {

            adjustActivityInsets(
                    StatusStyle.light,
                    topBound = toolbar,
                    bottomBound = root,
                    navigationBarStyle = NavigationStyle.transparent
            )

            toolbar.configureBackNavigation(this@AAMessageUploadActivity, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    finish()
                }
            })

            uploadButton.setOnClickOnceListener {
                chooseFile()
            }

        }

        // Starts idle, with the progress views hidden and the upload button enabled.
        configureUpload(false)

    }

    @Suppress("DEPRECATION")
    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {

        // Ignores other request codes, cancelled picks and empty results, which leaves any earlier
        // selection in place.
        if (requestCode == REQUEST_FILE && resultCode == Activity.RESULT_OK && data != null) {
            val uri = data.data
            if (uri != null) {
                selectedUri = uri
                selectedName = uri.getFileName(this)
                val size = uri.getInputStreamSize()
                Log.d(TAG, "#upload picked - $size")
                // Stops before the name dialog, so no upload can begin from an oversized pick.
                if (size > FILE_SIZE_LIMIT) {
                    showFileTooLarge()
                    return
                }
                val fragment: DialogFragment = NameDialog.new(selectedName)
                // Waits for the resumed state before showing the dialog, because this runs while
                // the activity returns from the chooser.
                fragment.showWhenResumed(lifecycle, supportFragmentManager, fragment.javaClass.name)
            }
        }

    }

    private fun showFileTooLarge() =
            getString(R.string.aa_play_messages_size_error, 20)
                    .let { text -> configureError(text) }

    /**
     * A null message counts as no error and swaps the progress views back in, but the error text
     * is still formatted from the null.
     */
    private fun configureError(message: String?) {
        val isError = message != null
        binding.apply {
            seekValue.visibility = if (isError) View.INVISIBLE else View.VISIBLE
            seekBar.visibility = if (isError) View.INVISIBLE else View.VISIBLE
            errorView.visibility = if (isError) View.VISIBLE else View.INVISIBLE
            errorView.text = getString(R.string.aa_play_messages_error, message)
        }
    }

    private fun configureUpload(uploading: Boolean) {
        binding.apply {
            seekValue.visibility = if (uploading) View.VISIBLE else View.INVISIBLE
            seekBar.visibility = if (uploading) View.VISIBLE else View.INVISIBLE
            errorView.visibility = View.INVISIBLE
            errorView.text = ""
            uploadButton.isEnabled = !uploading
        }
    }

    /**
     * The percentage is bytes sent over total bytes, e.g. progress 500 of max 2000 gives 500 × 100
     * / 2000 = "25 %".
     */
    private fun update(progress: Int) {
        val max = binding.seekBar.max.limitMin(1)
        binding.seekBar.animateProgressTo(progress)
        binding.seekValue.text = "${progress * 100 / max} %"
        Log.d(TAG, "#upload update progress – $progress")
    }

    private fun chooseFile() {
        // Clears any error left by a previous oversized or failed upload before the chooser opens.
        configureUpload(false)
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "*/*"
        intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf(
                "audio/mpeg",
                "audio/mpeg3",
                "audio/x-mpeg3",
                "audio/wav",
                "audio/x-wav"
        ))
        try {
            startActivityForResult2(Intent.createChooser(intent, "Select a File to Upload"), REQUEST_FILE)
        } catch (e: Throwable) {
            Log.e(TAG, "#upload failed to pick - $e")
        }
    }

    override fun onNameEntered(name: String) {
        commitWithName(name)
    }

    /**
     * Cancelling the dialog uploads nothing, and the picked file stays selected until the next
     * pick replaces it.
     */
    override fun onNameCancel() {
    }

    private fun commitWithName(name: String?) {

        val selectedUri = selectedUri ?: return

        val dataStream = selectedUri.openContentInputStream()
        // Files over the limit were rejected earlier, so the size fits in an Int.
        val dataSize = selectedUri.getInputStreamSize().toInt()

        // Setting max in bytes lets byte counts from the stream drive the bar directly.
        binding.seekBar.max = dataSize

        val stream: InputStream = ProgressInputStream(dataStream, dataSize.toLong(), false)
                .withProgress {
                    // post queues update onto the seek bar's UI thread, since views must be
                    // changed there.
                    binding.seekBar.post {
                        update(it.toInt())
                    }
                }

        // An empty or missing name falls back to the picked file's name, or to an empty string if
        // that is missing too.
        val fName = if (name.isNullOrEmpty()) selectedName.orEmpty() else name

        val mimeType = selectedUri.getMimeType() ?: "audio/mpeg" // if failed to determine, assume audio/mpeg

        // Disables the button so a second upload cannot start while this one runs.
        configureUpload(true)

        autoAttendant.addMelody(
                stream = stream,
                mime = mimeType,
                name = fName
        ) { success ->

            configureUpload(false)

            // On failure the activity stays open with an error shown, and the button is enabled
            // again for a retry.
            if (!success) {
                configureError(getString(R.string.aa_play_messages_upload_error))
            } else {
                finish()
            }

        }

    }

}
