/*
 * Finishes a log or feedback upload: clears the shared action reference, deletes the zip, logs the
 * outcome and dismisses the progress dialog. Unless the shared upload state is 2, it shows an
 * alert whose message is either the localized success text or the thrown error's text. It then
 * reports success to the completion callback once OK is tapped. With state 2 it reports false at
 * once, without a dialog.
 */
package ellevio.log

import android.app.Activity

import androidx.appcompat.app.AlertDialog

import com.pelmebex.talker.R

import java.io.File

import kotlin.jvm.internal.Ref

import ellevio.api.OneShotApi
import ellevio.api.Responses
import ellevio.errors.FileApiExceptionProvider
import ellevio.errors.NetworkException
import ellevio.http.HttpResponse
import ellevio.singletons.Log
import ellevio.ui.dialogs.IndeterminateProgressDialog
import ellevio.utils.createThemedYesNo
import ellevio.utils.getNameTag

internal class UploadResponseHandler(
        private val action: Ref.ObjectRef<OneShotApi.OneShotAction<Responses.UploadBugreport>>,
        private val uploadState: Ref.IntRef,
        private val isFeedback: Boolean,
        private val activity: Activity,
        private val email: String?,
        private val completion: ((Boolean) -> Unit)
) : ((HttpResponse?, Responses.UploadBugreport?, Throwable?, File, IndeterminateProgressDialog) -> Unit) {

    override fun invoke(
            response: HttpResponse?,
            bugreport: Responses.UploadBugreport?,
            e: Throwable?,
            zipFile: File,
            pd: IndeterminateProgressDialog
    ) {
        action.element = null
        try {
            zipFile.delete()
        } catch (x: Throwable) {
            Log.e(BaseLogger.Companion::class.getNameTag(), x)
        }

        android.util.Log.w("LOG_UPLOAD", e.toString())
        android.util.Log.w("LOG_UPLOAD", response?.body ?: "")
        android.util.Log.d("LOG_UPLOAD",
                "logs sent, code: ${uploadState.element}, ${response?.statusCode.toString()}")

        pd.dismiss()

        if (uploadState.element != 2) {
            // Success needs no error and a non-null 200 response, so a 200 arriving with an error
            // stays false.
            val success = e == null && response != null && response.statusCode == 200
            var title: String? = null
            val msg = try {
                // A missing response or any error is rethrown so the catch turns it into the
                // message; any exception from the status check also becomes the message.
                if (e != null || response == null) throw e ?: NetworkException.Unknown("null")
                FileApiExceptionProvider.check(response.statusCode, response.body ?: "", null, null)
                // Feedback gets no title, and the title also stays null when an exception is
                // caught.
                if (!isFeedback) {
                    title = activity.getString(R.string.bugreport_sent_title)
                }
                activity.getString(
                        if (isFeedback) R.string.feedback_sending_ok else R.string.bugreport_sent,
                        email ?: "",
                        bugreport?.ticketId ?: "")
            } catch (x: Throwable) {
                x.toString()
            }
            AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.ok) { di, _ ->
                        di.dismiss()
                        // Completion runs only on OK, with the success value computed before the
                        // dialog was built.
                        completion.invoke(success)
                    }.createThemedYesNo().show()
        } else {
            completion.invoke(false)
        }
    }
}
