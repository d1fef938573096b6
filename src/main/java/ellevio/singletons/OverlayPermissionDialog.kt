/*
 * Asks the user to allow drawing over other apps and opens this app's overlay settings page.
 * However the dialog ends, the host activity is finished.
 */
package ellevio.singletons

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.pelmebex.talker.R
import ellevio.ui.dialogs.logged
import ellevio.utils.createThemedYesNo
import ellevio.utils.showToast

class OverlayPermissionDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val dialog = this

        val builder = AlertDialog.Builder(context).logged
            .setMessage(R.string.permission_overlay_text)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val myIntent = Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:${context.packageName}")
                )
                // Opens the overlay settings screen for this app through a package: URI, then
                // finishes the host. The activity is null once the fragment is detached, and
                // finish is then skipped.
                dialog.startActivity(myIntent)
                dialog.activity?.finish()
            }
            .setNegativeButton(android.R.string.cancel) { _, _ ->
                onDismiss()
            }
            .setOnDismissListener {
                onDismiss()
            }
        return builder.createThemedYesNo()
    }

    /**
     * Shared exit for Cancel, dismissal and cancellation: shows the dismiss toast and finishes the
     * host. Does nothing when the fragment has no activity.
     */
    private fun onDismiss() {
        val activity = activity
        if (activity != null) {
            val text = getString(R.string.permission_overlay_dismiss)
            showToast(text)
            activity.finish()
        }
    }

    /**
     * Back presses and outside touches arrive here, not at the button handlers.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onDismiss()
    }

}
