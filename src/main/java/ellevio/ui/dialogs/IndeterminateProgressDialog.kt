/*
 * Wraps the deprecated platform ProgressDialog, exposing only context and context-with-theme
 * constructors.
 */
package ellevio.ui.dialogs

import android.app.ProgressDialog
import android.content.Context

@Suppress("DEPRECATION")
class IndeterminateProgressDialog : ProgressDialog {
    constructor(context: Context) : super(context)
    constructor(context: Context, theme: Int) : super(context, theme)
}
