/*
 * Reports a SIP registration error in a three-button dialog activity, shows it at most once at a
 * time, and stops showing it after the user opts out. show() checks the opt-out setting and the
 * static shown flag, then launches the activity with a title, a text and buttons paired with
 * ACTION_* keys. The instance sets shown in onCreate and clears it in onDestroy, and onAction
 * handles the key of the pressed button and then finishes.
 */
package ellevio.ui.dialogs

import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.os.Bundle
import com.pelmebex.talker.R
import ellevio.config
import ellevio.messenger.AuthStorage
import ellevio.singletons.Log
import ellevio.utils.openUrlWithBrowser
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class SipRegisterErrorDialog: ActionErrorDialog() {
    private val authStorage = Injekt.get<AuthStorage>()

    override fun onAction(action: String) {
        when (action) {
            // Requests a web ticket: on success the browser opens the security page through the
            // ticket redirect, and on error it opens the plain /sip/security path with no ticket.
            ACTION_SIP_SECURITY -> authStorage.getWebTicket { domain, ticket, error ->
                openUrlWithBrowser(
                    this,
                    if (error == null) "$domain/?redirect_controller=sip&redirect_action=security&auth_ticket=$ticket" else "$domain/sip/security"
                )
            }
            // Once this is false, every later show() returns early.
            ACTION_DO_NOT_SHOW -> config.ui.shouldShowSip403 = false
            ACTION_HIDE -> {}
        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        shown = true
    }

    override fun onDestroy() {
        shown = false
        super.onDestroy()
    }

    companion object {
        /**
         * Process-wide flag, true from an instance's onCreate to its onDestroy, so a second show()
         * in that window does nothing.
         */
        private var shown = false

        private const val TAG = "SipRegisterErrorDialog"
        private const val ACTION_SIP_SECURITY = "sipsec"
        private const val ACTION_HIDE = "hide"
        private const val ACTION_DO_NOT_SHOW = "donotshow"

        fun show(context: Context) {

            if (!config.ui.shouldShowSip403) {
                Log.i(".show", "shouldShowSip403AtSession == false")
                return
            }

            if (shown){
                Log.e(TAG, "#show диалог с ошибкой уже показан")
                return
            }

            val intent = Intent(context, SipRegisterErrorDialog::class.java)
                .putExtra("title", R.string.sip_error_title)
                .putExtra("text", R.string.sip_error_wrong_ip)
                .putExtra("btn1", R.string.sip_error_lk).putExtra("url1", ACTION_SIP_SECURITY)
                .putExtra("btn2", R.string.sip_error_hide).putExtra("url2", ACTION_HIDE)
                .putExtra("btn3", R.string.sip_error_do_not_show).putExtra("url3", ACTION_DO_NOT_SHOW)
                .setFlags(FLAG_ACTIVITY_NEW_TASK)

            context.startActivity(intent)
        }
    }
}
