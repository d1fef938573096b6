/*
 * Copies a message's cached file into shared storage or hands it to another app. On Android Q and
 * newer, saveToGallery delegates to saveToMediaStore, which inserts a pending MediaStore row under
 * the target directory's "MTalker" folder, streams the bytes in and then clears the pending flag.
 * Older versions write a numbered file into the public directory and ask the media scanner to
 * index it. The async helpers take the cached path from FileTransferService, show a cancellable
 * progress dialog on the main thread and run the copy on the IO dispatcher, while the share
 * helpers build an ACTION_SEND chooser around a FileProvider URI.
 */
package ellevio.utils

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.annotation.RequiresApi
import com.pelmebex.talker.App
import com.pelmebex.talker.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ellevio.config.BuildType
import ellevio.messenger.FileBasedMessage
import ellevio.messenger.FileTransferService
import ellevio.messenger.FileTransferState
import ellevio.messenger.ImageMessage
import ellevio.messenger.VideoMessage
import ellevio.messenger.VoiceMessage
import ellevio.singletons.Log
import ellevio.ui.dialogs.IndeterminateProgressDialog
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Locale

/**
 * Reports only success or failure: every Throwable is logged and swallowed, so callers never see
 * an exception.
 */
fun saveToGallery(sourceFile: File, displayName: String, targetDirectory: String): Boolean {
    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return saveToMediaStore(sourceFile, displayName, targetDirectory)
        }

        val publicDir = Environment.getExternalStoragePublicDirectory(targetDirectory)
        if (publicDir == null) {
            val msg = ("UNKNOWN TARGET: $targetDirectory")
            Log.wtf("assert", "$msg\n${getCurrentStackTrace()}")
            breakInDebug()
            return false
        }
        val safeName = toSafeFilename(displayName)
        var destFile = File(
            publicDir,
            StringBuilder()
                .append(File.separator)
                .append("MTalker")
                .append(File.separator)
                .append(safeName)
                .toString()
        )
        // i is the next suffix to try, so "notes" becomes "notes (1)", then "notes (2)". It is
        // incremented right after each candidate is built, so the loop gives up once it passes
        // 100, even if the latest candidate is free.
        var i = 1
        // Try numbered names until a free one is found, giving up after 100 attempts
        while (destFile.exists()) {
            destFile = File(
                publicDir,
                File.separator + "MTalker" + File.separator +
                    if ('.' in safeName) addSuffixBeforeExtension(safeName, " ($i)") else "$safeName ($i)"
            )
            if (++i > 100) return false
        }
        // The "MTalker" subfolder may not exist yet, and without it the FileOutputStream below
        // would throw.
        destFile.parentFile?.mkdirs()

        // actual IO
        BufferedOutputStream(FileOutputStream(destFile, false)).use { os ->
            FileInputStream(sourceFile).use { it.copyTo(os) }
        }

        // Without this broadcast the new file would not be indexed, so gallery apps would not list
        // it.
        App.instance.sendBroadcast(
            Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).setData(Uri.fromFile(destFile))
        )
        return true
    } catch (throwable: Throwable) {
        Log.e("Utils.suppress", throwable)
        return false
    }
}

@RequiresApi(Build.VERSION_CODES.Q)
private fun saveToMediaStore(sourceFile: File, displayName: String, targetDirectory: String): Boolean {
    try {
        val context: Context = App.instance
        // Only these four standard directories map to a MediaStore collection; any other target
        // returns false without writing anything.
        val collection = when (targetDirectory) {
            Environment.DIRECTORY_MUSIC -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            Environment.DIRECTORY_PICTURES -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            Environment.DIRECTORY_MOVIES -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            Environment.DIRECTORY_DOWNLOADS -> MediaStore.Downloads.EXTERNAL_CONTENT_URI
            else -> return false
        }
        val values = ContentValues().also {
            it.put(MediaStore.MediaColumns.TITLE, displayName)
            it.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            it.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000) //sec
            // For example, Pictures gives "Pictures/MTalker" as the relative path inside the
            // collection.
            it.put(MediaStore.MediaColumns.RELATIVE_PATH, targetDirectory + File.separator + "MTalker")
            // The pending flag keeps the row hidden from other apps while the bytes are still
            // being written; it is cleared after the copy.
            it.put(MediaStore.MediaColumns.IS_PENDING, true)
        }
        val contentResolver = context.contentResolver
        val newUri = contentResolver.insert(collection, values)
                ?: return false

        // actual IO
        try {
            BufferedOutputStream(contentResolver.openOutputStream(newUri)).use { os ->
                FileInputStream(sourceFile).use { it.copyTo(os) }
            }
        } catch (throwable: Throwable) {
            // The partly written row is deleted before rethrowing, so no broken entry is left
            // behind, and the outer catch logs the error and returns false.
            contentResolver.delete(newUri, null, null)
            throw throwable
        }

        // The same ContentValues are reused, so the update also rewrites the other columns with
        // their unchanged values.
        values.put(MediaStore.MediaColumns.IS_PENDING, false)
        contentResolver.update(newUri, values, null, null)
        return true
    } catch (throwable: Throwable) {
        Log.e("Utils.suppress", throwable)
        return false
    }
}

/**
 * Voice messages go to Music only when allowMusic is true; saveToGalleryAsync passes false, so its
 * voice notes land in Downloads.
 */
fun getEnvironmentDirFor(message: FileBasedMessage, allowMusic: Boolean): String {
    return when (message) {
        is ImageMessage -> Environment.DIRECTORY_PICTURES
        is VideoMessage -> Environment.DIRECTORY_MOVIES
        is VoiceMessage -> if (allowMusic) Environment.DIRECTORY_MUSIC else Environment.DIRECTORY_DOWNLOADS
        else -> Environment.DIRECTORY_DOWNLOADS
    }
}

fun saveToGalleryAsync(activity: Activity, fileService: FileTransferService, message: FileBasedMessage) {
    launchOnMain {
        val status = fileService.statusForFileAttachment(message)
        // A path is used only for uploads or finished transfers; otherwise the coroutine ends
        // quietly with no dialog or toast.
        val mediaPath: String? = if (status.isUpload || status.state == FileTransferState.DONE) {
            status.cachedPathName
        } else null
        if (mediaPath == null) {
            return@launchOnMain
        }
        val environmentName = getEnvironmentDirFor(message, false)
        val mediaFile = File(mediaPath)
        // The message's own name is preferred, and the cached file's name is the fallback.
        val displayName = toSafeFilename(message.data.name.takeIfNotEmpty() ?: mediaFile.name)
        saveToGalleryAsync(activity, mediaPath, displayName, environmentName)
    }
}

fun saveToGalleryAsync(activity: Activity, mediaPath: String, displayName: String, target: String) {
    launchOnMain {
        // dlg is declared before it is assigned so the listeners can refer to it. Dismiss and
        // cancel both set it to null, which makes the later dismiss call a no-op. Cancelling only
        // closes the dialog; the copy still runs to the end.
        var dlg: IndeterminateProgressDialog? = null
        dlg = IndeterminateProgressDialog(activity).apply {
            setCanceledOnTouchOutside(false)
            setCancelable(true)
            setMessage(activity.resources.getString(R.string.please_wait))
            setButton(DialogInterface.BUTTON_NEGATIVE, activity.resources.getString(R.string.btn_cancel)) {
                    dialogInterface, _ -> dialogInterface.cancel()
            }
            setOnDismissListener {
                dlg = null
            }
            setOnCancelListener {
                dlg?.dismiss()
                dlg = null
            }
        }
        dlg?.show()
        // Copies on the IO dispatcher to keep the main thread free. The Boolean result decides
        // the toast below.
        val saved = withContext(Dispatchers.IO) {
            saveToGallery(File(mediaPath), displayName, target)
        }
        dlg?.dismiss()

        // The toast depends on this flag and on whether the save succeeded.
        if (saved && BuildType.devFeatures.ui.showSaveToMenu) {
            activity.showToast(R.string.file_saved)
        }
    }
}

/**
 * Shares the cached file of a message with another application through a chooser.
 */
fun shareFileStream(
    context: Context,
    fileService: FileTransferService,
    message: FileBasedMessage,
    startActivity: (Intent) -> Unit,
) {
    val status = fileService.statusForFileAttachment(message)
    val mediaPath = status.cachedPathName
    // Without a cached file on disk there is nothing to share, so no chooser is shown.
    if (mediaPath == null || !File(mediaPath).exists()) {
        Log.e("ShareFile", "#shareFileStream file not exists")
        return
    }
    val mediaFile = File(mediaPath)
    val displayName = toSafeFilename(message.data.name.takeIfNotEmpty() ?: mediaFile.name)
    shareFileStream(context, displayName, mediaPath, startActivity)
}

/**
 * Shares the file at the given path with another application through a chooser.
 */
fun shareFileStream(context: Context, displayName: String, path: String, startActivity: (Intent) -> Unit) {
    try {
        val mediaFile = File(path)
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mediaFile.extension.lowercase(Locale.US)) ?: "*/*"
        // The receiving app reads through this content URI, using the read grant added by
        // FLAG_GRANT_READ_URI_PERMISSION below.
        val fileProviderUri = toFileProviderUri(mediaFile, context, displayName)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = mimeType
            putExtra(Intent.EXTRA_TEXT, displayName)
            putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("*/*", "text/plain"))
            putExtra(Intent.EXTRA_STREAM, fileProviderUri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        // Launching is left to the caller's lambda; any failure while building or starting the
        // intent is caught and only logged.
        startActivity(Intent.createChooser(intent, context.resources.getString(R.string.action_share)))
    } catch (thr: Throwable) {
        Log.e("ShareFile", "#shareFileStream failed - ${thr.javaClass.name} ${thr.message}")
    }
}
