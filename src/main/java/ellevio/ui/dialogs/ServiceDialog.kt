/*
 * Starts a new-task activity that shows an arbitrary DialogFragment chosen by class, so a dialog
 * can be opened from any Context. show puts the fragment class and its argument bundle into the
 * extras. onCreate reads the class back, creates it through its no-argument constructor, attaches
 * the bundle and shows it. If the class is absent or is not a DialogFragment, the activity
 * finishes at once, and showAndDismiss relies on this.
 */
package ellevio.ui.dialogs

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment

import com.pelmebex.talker.App

class ServiceDialog : AppCompatActivity() {
    companion object {
        const val ARG_DIALOG_TYPE = "arg1"
        const val ARG_DIALOG_ARGS = "arg2"

        /**
         * A null context falls back to App.instance. dialogType defaults to T but may be any
         * class.
         */
        inline fun <reified T : DialogFragment> show(context: Context? = null, dialogType: Class<*> = T::class.java, arguments: Bundle = Bundle()) {
            val ctx = context ?: App.instance

            ctx.startActivity(Intent(ctx, ServiceDialog::class.java)
                .putExtra(ARG_DIALOG_TYPE, dialogType)
                .putExtra(ARG_DIALOG_ARGS, arguments)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }

        // Any не является DialogFragment, поэтому активити сразу закрывается
        fun showAndDismiss(context: Context) {
            context.startActivity(Intent(context, ServiceDialog::class.java)
                .putExtra(ARG_DIALOG_TYPE, Any::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Every dialog type uses the same tag, so a restored fragment of any type stops a second
        // one from being created on recreation.
        if (supportFragmentManager.findFragmentByTag(DialogFragment::class.java.simpleName) != null) {
            return
        }

        val dialogType = intent.extras?.let {
            // From API 33 the typed getSerializable is used, and older versions use the deprecated
            // untyped call with a cast.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                @Suppress("DEPRECATION")
                it.getSerializable(ARG_DIALOG_TYPE) as? Class<*>
            } else {
                it.getSerializable(ARG_DIALOG_TYPE, Class::class.java)
            }
        }
        // newInstance needs an accessible no-argument constructor. A class that is not a
        // DialogFragment yields null through the safe cast.
        val dialog = dialogType?.newInstance() as? DialogFragment
        if (dialog == null) {
            finish()
            return
        }

        dialog.arguments = intent.extras?.getBundle(ARG_DIALOG_ARGS)
        dialog.show(supportFragmentManager, DialogFragment::class.java.simpleName)
    }
}
