/*
 * Activity-based prompt, built on ActionErrorDialog, that sends the user to system settings for
 * the keep-alive notification type. On creation it opens those settings at once, then 300 ms later
 * starts itself again through showIntent. The intent supplies the hint text, an OK button and the
 * settings action as extras. When onAction receives that action it reopens settings, and every
 * action finishes the activity.
 */
package ellevio.ui.dialogs

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.pelmebex.talker.App
import com.pelmebex.talker.R
import ellevio.notifications.NotificationType
import ellevio.notifications.notificationCenter
import ellevio.singletons.Log
import ellevio.utils.getNameTag
import ellevio.utils.uiHandler

class KeepAliveNotificationDialog : ActionErrorDialog() {
    override val layoutId = R.layout.dialog_custom_alert_yesno

    private fun autoOpen() {
        notificationCenter.openSystemSettings(NotificationType.N13_KEEPALIVE)
        // The relaunch is posted on the UI handler. Any error from starting the activity is logged
        // with this class's tag and not rethrown.
        uiHandler.postDelayed({
            try {
                App.instance.startActivity(showIntent(App.instance))
            } catch (e: Throwable) {
                Log.e(getNameTag(this::class), e)
            }
        }, 300)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        autoOpen()
    }

    override fun onAction(action: String) {
        when(action) {
            ACTION_OPEN_SETTINGS -> notificationCenter.openSystemSettings(NotificationType.N13_KEEPALIVE)
        }
        finish()
    }

    companion object {
        private const val ACTION_OPEN_SETTINGS = "settings"

        @Suppress("SpellCheckingInspection")
        fun showIntent(context: Context): Intent {
            // NEW_TASK is needed because the application context, not an activity, starts this
            // intent.
            return Intent(context, KeepAliveNotificationDialog::class.java)
                    .putExtra("text", R.string.notify_sip_keepalive_hint)
                    .putExtra("btn1", R.string.btn_ok)
                    .putExtra("url1", ACTION_OPEN_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            or Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
        }
    }
}
