/*
 * A Runnable that, when run, shows a service alert dialog over the app instance, with the
 * throwable's text as the message.
 */
package ellevio.utils

import com.pelmebex.talker.App
import ellevio.ui.dialogs.ServiceAlertDialog

@Suppress("unused")
class ThrowInBetaRunnable(val throwable: Throwable): Runnable {

	override fun run() {
		ServiceAlertDialog.show(App.instance, "DEBUG Exception", throwable.toString(), -1, "")
	}

}
