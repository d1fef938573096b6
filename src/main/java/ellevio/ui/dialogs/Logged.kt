package ellevio.ui.dialogs

import androidx.appcompat.app.AlertDialog

/**
 * The function form of [logged] that some callers use.
 */
fun AlertDialog.Builder.getLogged(): LoggedAlertDialogBuilder = logged

/**
 * The receiver-first form that some callers use.
 */
@JvmName("loggedOf")
fun getLogged(builder: AlertDialog.Builder): LoggedAlertDialogBuilder = builder.logged
