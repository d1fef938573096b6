/*
 * Shows a modal alert, in its own activity, while the call service is recovering or SIP is
 * offline, and the companion's static state limits it to one such dialog at a time. Callers pass
 * an integer id to showRecovering or showSipOffline. These first finish any dialog that has a
 * different id and then launch this activity in a new task, and onCreate records the new instance
 * as activeDialog. dismiss(id, online) and isActive(id) act only when the id matches
 * activeDialogId. The online flag stored by each call decides whether closing a "please wait"
 * dialog reports the SIP_WAITING event.
 */
package ellevio.ui.dialogs

import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.content.res.Resources
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.pelmebex.talker.CallService
import com.pelmebex.talker.R
import ellevio.classes.Foreground
import ellevio.singletons.Metrica
import ellevio.utils.createThemedYesNo
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class ServiceWaitDialog: AppCompatActivity() {
    private var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activeDialog = this

        // A missing extra gives -1, which getString rejects with NotFoundException, so a dialog
        // without a title resource gets an empty title and no title is set.
        val titleResId = intent.getIntExtra(ARG_TITLE_RESOURCE, -1)
        val title = try {getString(titleResId)} catch (_: Resources.NotFoundException) {""}

        // The text is required: without it the activity finishes before any dialog is built.
        val text = try {getString(intent.getIntExtra(ARG_TEXT_RESOURCE, -1))} catch (e: Resources.NotFoundException) {
            finish()
            return
        }

        val action = intent.getIntExtra(ARG_ACTION, -1)

        val builder =
            AlertDialog.Builder(this).logged
                .setMessage(text)
                .setNegativeButton(android.R.string.cancel) { _, _ -> finish() }
                .setOnCancelListener { finish() }
                .setOnDismissListener {
                    // The listener may run after another dialog has become activeDialog, and this
                    // check keeps it from clearing the newer dialog's state.
                    val wasActive = activeDialog == this
                    if (wasActive) activeDialog = null
                    // A wait dialog closed while the service is still offline, for example by
                    // Cancel, counts as abandoned waiting. dismiss(id, true) sets serviceIsOnline
                    // before closing, so a close caused by recovery reports nothing.
                    if (action == R.string.please_wait && !serviceIsOnline) {
                        if (wasActive) activeDialogId = null
                        Metrica.reportEvent(Metrica.Events.SIP_WAITING)
                    }
                }

        if (title.isNotEmpty()) builder.setTitle(title)

        // Only the offline variant gets a positive button, and that button restarts the call
        // service.
        if (action == R.string.sip_connect) builder.setPositiveButton(R.string.sip_connect) { _, _ ->
            activeDialogId = null
            CallService.start(false)
            finish()
        }

        dialog = builder.createThemedYesNo()
        dialog?.show()
    }

    /**
     * Dismissing first keeps the dialog window from outliving its activity.
     */
    override fun finish() {
        dialog?.dismiss()
        dialog = null
        super.finish()
    }

    companion object {
        private const val ARG_TITLE_RESOURCE = "arg2"
        private const val ARG_TEXT_RESOURCE = "arg3"
        private const val ARG_ACTION = "arg5"

        /**
         * Holds the id the callers last requested; it is null when no dialog is showing or being
         * launched.
         */
        private var activeDialogId: Int? = null
        private var activeDialog: ServiceWaitDialog? = null
        private var serviceIsOnline = false

        fun showRecovering(id: Int, context: Context, titleResId: Int, textResId: Int) {
            serviceIsOnline = false
            // A repeated request for the same id is ignored, so calling showRecovering(5, …) twice
            // launches only one activity.
            if (id == activeDialogId) return
            dismiss(activeDialogId, false)
            activeDialogId = id
            val intent = Intent(context, ServiceWaitDialog::class.java)
                .putExtra(ARG_TITLE_RESOURCE, titleResId)
                .putExtra(ARG_TEXT_RESOURCE, textResId)
                .putExtra(ARG_ACTION, R.string.please_wait)
                .setFlags(FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        fun showSipOffline(id: Int, context: Context) {
            serviceIsOnline = false
            if (id == activeDialogId) return
            // The offline prompt appears only while the app is in the foreground, but
            // serviceIsOnline has already been reset above.
            if (!Injekt.get<Foreground>().isForeground) return
            dismiss(activeDialogId, false)
            activeDialogId = id
            val intent = Intent(context, ServiceWaitDialog::class.java)
                .putExtra(ARG_TEXT_RESOURCE, R.string.sip_status_unavailable_for_call)
                .putExtra(ARG_ACTION, R.string.sip_connect)
                .setFlags(FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        /**
         * An id that is null or not the active one only updates serviceIsOnline.
         */
        fun dismiss(id: Int?, serviceIsOnline: Boolean) {
            this.serviceIsOnline = serviceIsOnline
            if (id == null || id != activeDialogId) return
            activeDialogId = null
            activeDialog?.finish()

            activeDialog = null
        }

        /**
         * Returns true only when the id matches and its activity exists and is not finishing.
         */
        fun isActive(id: Int): Boolean {
            if (id != activeDialogId) return false
            val dialog = activeDialog
            return dialog != null && !dialog.isFinishing
        }
    }
}
