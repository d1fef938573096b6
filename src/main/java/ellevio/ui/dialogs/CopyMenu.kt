/*
 * Shows a one-item menu titled with the given text, whose only entry copies a value to the
 * clipboard. show stores the title and value in the fragment arguments, and onCreateDialog reads
 * them back to build the menu.
 */
package ellevio.ui.dialogs

import android.app.Dialog
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

import com.pelmebex.talker.R

import ellevio.utils.copyToClipboard
import ellevio.utils.showWhenResumed

class CopyMenu : DialogFragment() {
    companion object {
        private const val ARG_TITLE = "arg1"
        private const val ARG_VALUE = "arg2"

        fun show(fragment: Fragment, title: String, value: String) {
            CopyMenu().apply {
                arguments = Bundle().apply {
                    putString(ARG_TITLE, title)
                    putString(ARG_VALUE, value)
                }
            }.showWhenResumed(fragment.lifecycle, fragment.childFragmentManager, tag = CopyMenu::class.java.name)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Missing arguments or keys fall back to empty strings rather than failing.
        val args = arguments ?: Bundle().also { arguments = it }
        val context = requireActivity()

        val title = args.getString(ARG_TITLE).orEmpty()
        val value = args.getString(ARG_VALUE).orEmpty()

        return AlertDialog.Builder(context)
            .setTitle(title)
            .setItems(
                arrayOf(resources.getString(R.string.btn_copy))
            ) { _, _ -> copyToClipboard(context, title, value) }.create()
    }
}
