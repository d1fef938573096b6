/*
 * Adds a logged property that swaps any AlertDialog builder for a LoggedAlertDialogBuilder on its
 * context.
 */
package ellevio.ui.dialogs

import androidx.appcompat.app.AlertDialog

val AlertDialog.Builder.logged: LoggedAlertDialogBuilder
    get() = LoggedAlertDialogBuilder(context)
