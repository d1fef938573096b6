/*
 * Lets an AlertDialog's title wrap to ten lines; it does nothing if the dialog has no window or no
 * alertTitle view.
 */
package com.pelmebex.talker.main.details.chat

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.pelmebex.talker.R

private object GroupCallLimitDialogTitleSetup : Function1<AlertDialog, Unit> {

    override fun invoke(dialog: AlertDialog) {
            dialog.window?.findViewById<TextView>(R.id.alertTitle)?.let { alertTitle ->
            alertTitle.maxLines = 10
        }
    }

}
