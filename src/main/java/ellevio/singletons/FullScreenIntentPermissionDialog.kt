/*
 * A dialog that asks the user to allow full-screen intents. OK opens the system settings screen
 * for this package and finishes the host activity. Cancel, dismissal or back-cancel shows a toast
 * and also finishes the activity, so the activity does not stay open after any choice.
 */
package ellevio.singletons

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.pelmebex.talker.R
import ellevio.ui.dialogs.logged
import ellevio.utils.createThemedYesNo
import ellevio.utils.showToast

class FullScreenIntentPermissionDialog : DialogFragment() {

    /**
     * Does nothing if the fragment is no longer attached to an activity.
     */
    private fun onDismiss() {
        activity?.apply {
            val msg = getString(R.string.permission_fullscreen_dismiss)
            showToast(msg)
            finish()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val c = requireContext()

        val builder = AlertDialog.Builder(c)
            .logged

        builder.setMessage(R.string.permission_fullscreen_text)

        // The intent action string targets the system page for the app's full-screen-intent
        // permission, and its "package:" data selects this app.
        builder.setPositiveButton(android.R.string.ok) { _, _ ->
            val intent =
                Intent(
                    "android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT",
                    Uri.parse("package:" + c.packageName)
                )
            startActivity(intent)
            activity?.finish()
        }
        builder.setNegativeButton(android.R.string.cancel) { _, _ -> onDismiss() }
        builder.setOnDismissListener { onDismiss() }
        return builder.createThemedYesNo()
    }

    /**
     * Called when the dialog is cancelled with back or an outside tap.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onDismiss()
    }
}
