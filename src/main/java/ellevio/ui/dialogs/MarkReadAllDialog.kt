/*
 * Confirmation prompt, started as its own activity, asking whether to mark every chat as read.
 * show passes the text, a cancel button and an OK button, with their action strings, as extras.
 * Only the mark-read action calls Chatting.markAllRead. The hide action, or any other, just
 * finishes the activity.
 */
package ellevio.ui.dialogs

import android.content.Context
import android.content.Intent
import com.pelmebex.talker.R
import ellevio.messenger.Chatting
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class MarkReadAllDialog: ActionErrorDialog() {
    override val layoutId = R.layout.dialog_custom_alert_yesno

    /**
     * Resolved from Injekt when the instance is constructed, before onCreate runs.
     */
    private val chatting: Chatting = Injekt.get()

    override fun onAction(action: String) {
        when(action) {
            ACTION_MARK_READ -> chatting.markAllRead()
        }
        finish()
    }

    companion object {
        private const val ACTION_HIDE = "hide"
        private const val ACTION_MARK_READ = "markAllRead"

        fun show(context: Context) {
            context.startActivity(Intent(context, MarkReadAllDialog::class.java)
                .putExtra("text", R.string.settings_chats_mark_read_alert)
                .putExtra("btn1", R.string.btn_cancel)
                .putExtra("url1", ACTION_HIDE)
                .putExtra("btn2", R.string.btn_ok)
                .putExtra("url2", ACTION_MARK_READ)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
