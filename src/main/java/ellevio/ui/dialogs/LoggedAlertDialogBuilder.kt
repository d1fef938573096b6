/*
 * AlertDialog builder that keeps the title and message text passed to it and logs them as a
 * warning when the dialog is created. Both the resource-id and text overloads store the resolved
 * string before delegating, so the last call wins.
 */
package ellevio.ui.dialogs

import android.content.Context
import androidx.appcompat.app.AlertDialog
import ellevio.singletons.Log

class LoggedAlertDialogBuilder(context: Context) : AlertDialog.Builder(context) {
    private var title: String? = null
    private var message: String? = null

    override fun setTitle(titleId: Int): AlertDialog.Builder {
        title = context.getString(titleId)
        return super.setTitle(titleId)
    }

    override fun setTitle(title: CharSequence?): AlertDialog.Builder {
        this.title = title?.toString()
        return super.setTitle(title)
    }

    override fun setMessage(messageId: Int): AlertDialog.Builder {
        message = context.getString(messageId)
        return super.setMessage(messageId)
    }

    override fun setMessage(message: CharSequence?): AlertDialog.Builder {
        this.message = message?.toString()
        return super.setMessage(message)
    }

    override fun create(): AlertDialog {
        // With no title only the message is logged; otherwise the log reads "title - message", and
        // a null message becomes empty.
        when(title) {
            null -> Log.wP("#uiAlert", message.orEmpty())
            else -> Log.wP("#uiAlert", "${title.orEmpty()} - ${message.orEmpty()}")
        }
        return super.create()
    }
}
