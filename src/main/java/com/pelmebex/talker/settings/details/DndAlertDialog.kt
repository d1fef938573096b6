/*
 * Shows a do-not-disturb alert as an activity, unless the config flag suppresses it. show() passes
 * the text, the two button labels and an action string for each button in the intent. It starts
 * the activity in a new task so a non-activity context can launch it. onAction turns off future
 * alerts when the "do not show" action arrives and finishes on either button.
 */
package com.pelmebex.talker.settings.details

import android.content.Context
import android.content.Intent

import com.pelmebex.talker.R

import ellevio.config
import ellevio.singletons.Log
import ellevio.ui.dialogs.ActionErrorDialog

class DndAlertDialog : ActionErrorDialog() {
    companion object {
        private const val ACTION_NOMORE = "more"
        private const val ACTION_DISMISS = "dismiss"

        fun show(context: Context) {
            if (!config.ui.shouldShowDndAlert) {
                Log.i(".show", "shouldShowDndAlert == false")
                return
            }

            val intent = Intent(context, DndAlertDialog::class.java)
                    .putExtra("text", R.string.status_dnd_alert)
                    .putExtra("btn1", R.string.sip_error_do_not_show).putExtra("url1", ACTION_NOMORE)
                    .putExtra("btn2", R.string.btn_ok).putExtra("url2", ACTION_DISMISS)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            context.startActivity(intent)
        }
    }

    override fun onAction(action: String) {
        if (action == ACTION_NOMORE)
            config.ui.shouldShowDndAlert = false

        finish()
    }
}
