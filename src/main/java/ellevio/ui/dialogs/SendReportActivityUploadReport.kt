/*
 * Uploads a log report while a cancellable progress dialog is shown, then reports the outcome in
 * an alert. The title and message come from the upload result, and completion gets the success
 * flag when the user taps OK; cancelling the progress dialog cancels the calling scope and reports
 * false.
 */
package ellevio.ui.dialogs

import android.app.Activity
import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog

import com.pelmebex.talker.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

import ellevio.errors.uiString
import ellevio.log.BaseLogger.LogType
import ellevio.messenger.Profile
import ellevio.singletons.Log
import ellevio.utils.createThemedYesNo
import ellevio.utils.getStringValue

internal suspend fun CoroutineScope.uploadReport(activity: Activity, type: LogType, comment: String?, email: String?,
                                                 completion: (Boolean) -> Unit) {
    val progress = IndeterminateProgressDialog(activity).apply {
        setMessage(activity.getString(R.string.log_uploading))
        setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.btn_cancel)) { dialog, _ -> dialog.cancel()
        }
        // Cancels the whole receiver scope, not only this upload, and calls completion(false) at
        // once.
        setOnCancelListener {
            this@uploadReport.cancel()
            completion(false)
        }
    }
    progress.show()
    // runCatching turns any thrown failure into a failed Result instead of letting it propagate.
    val result = runCatching { Log.uploadReport(activity, type, "", Injekt.get<Profile>().deviceId, comment, email) }
    val success = result.isSuccess
    val title = if (success) {
        getStringValue(R.string.bugreport_sent_title)
    } else {
        null
    }
    val message = if (success) {
        // Fills in the email and the upload's returned value, each replaced by an empty string
        // when null.
        activity.getString(R.string.bugreport_sent, email ?: "", result.getOrNull() ?: "")
    } else {
        result.exceptionOrNull()?.uiString()
    }
    if (progress.isShowing) {
        progress.dismiss()
    }
    // After a cancel, completion has already received false, so no alert is shown.
    if (!isActive) {
        return
    }
    val builder = AlertDialog.Builder(activity).setTitle(title).setMessage(message)
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                dialog.dismiss()
                completion(success)
            }
    builder.createThemedYesNo().show()
}
