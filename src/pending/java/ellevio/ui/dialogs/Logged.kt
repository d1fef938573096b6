package ellevio.ui.dialogs

import androidx.appcompat.app.AlertDialog

/**
 * The function form of [logged] that some callers use.
 */
fun AlertDialog.Builder.getLogged(): LoggedAlertDialogBuilder = logged
