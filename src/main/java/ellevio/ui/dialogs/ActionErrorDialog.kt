/*
 * Shows a custom-layout alert whose title, message and up to three buttons come from intent
 * extras, and passes the clicked button's URL string to a subclass through onAction. onCreate
 * fills the view into v first, then shows AlertFragment once. The fragment wraps that same view in
 * an AlertDialog and finishes the host activity when the dialog goes away, so the activity lives
 * only as long as the alert.
 */
package ellevio.ui.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

import com.pelmebex.talker.R

import ellevio.utils.createThemedYesNo

abstract class ActionErrorDialog : AppCompatActivity() {
    open val layoutId = R.layout.dialog_custom_alert
    /**
     * Inflated content view, written by createView and read by AlertFragment, so it must be set
     * before the fragment builds its dialog.
     */
    var v : View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        createView(intent.extras)

        // After recreation the fragment manager already holds the restored fragment under this
        // tag, and showing another would stack a second alert.
        if (supportFragmentManager.findFragmentByTag("AlertFragment") == null)
            AlertFragment().show(supportFragmentManager, "AlertFragment")
    }

    private fun createView(arguments: Bundle?) {
        // -1 marks an absent resource ID: it is the getInt default for a missing key and the
        // fallback when there are no extras at all. A missing URL becomes an empty string.
        val titleId = arguments?.getInt(ARG_TITLE, -1) ?: -1
        val textId = arguments?.getInt(ARG_TEXT, -1) ?: -1

        val btn1 = arguments?.getInt(ARG_BTN1_TEXT, -1) ?: -1
        val btn1Url = arguments?.getString(ARG_BTN1_URL) ?: ""

        val btn2 = arguments?.getInt(ARG_BTN2_TEXT, -1) ?: -1
        val btn2Url = arguments?.getString(ARG_BTN2_URL) ?: ""

        val btn3 = arguments?.getInt(ARG_BTN3_TEXT, -1) ?: -1
        val btn3Url = arguments?.getString(ARG_BTN3_URL) ?: ""

        v = layoutInflater.inflate(layoutId, null)
        if (titleId != -1)
            v?.findViewById<TextView>(R.id.title)?.apply {
                visibility = View.VISIBLE
                setText(titleId)
            }

        if (textId != -1)
            v?.findViewById<TextView>(R.id.message)?.setText(textId)

        // A button without a text ID is GONE; e.g. extras with only btn1 and url1 leave one
        // visible button whose click calls onAction with url1.
        v?.findViewById<Button>(R.id.button1)?.apply {
            visibility = if (btn1 != -1) View.VISIBLE else View.GONE
            if (btn1 != -1) {
                setText(btn1)
                setOnClickListener { onAction(btn1Url) }
            }
        }
        v?.findViewById<Button>(R.id.button2)?.apply {
            visibility = if (btn2 != -1) View.VISIBLE else View.GONE
            if (btn2 != -1) {
                setText(btn2)
                setOnClickListener { onAction(btn2Url) }
            }
        }
        v?.findViewById<Button>(R.id.button3)?.apply {
            visibility = if (btn3 != -1) View.VISIBLE else View.GONE
            if (btn3 != -1) {
                setText(btn3)
                setOnClickListener { onAction(btn3Url) }
            }
        }
    }

    /**
     * Receives the clicked button's URL extra, or an empty string when that button had none.
     */
    abstract fun onAction(action: String)

    class AlertFragment : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // The cast requires the fragment to be hosted by an ActionErrorDialog.
            return AlertDialog.Builder(requireContext())
                    .setView((activity as ActionErrorDialog).v)
                    .setOnDismissListener { activity?.finish() }
                    .createThemedYesNo()
        }

        override fun onCancel(dialog: DialogInterface) {
            super.onCancel(dialog)
            activity?.finish()
        }
    }

    /**
     * TITLE, TEXT and BTNn_TEXT carry string resource IDs as Ints; BTNn_URL carry plain strings.
     */
    companion object {
        const val ARG_TITLE = "title"
        const val ARG_TEXT = "text"
        const val ARG_BTN1_TEXT = "btn1"
        const val ARG_BTN1_URL = "url1"
        const val ARG_BTN2_TEXT = "btn2"
        const val ARG_BTN2_URL = "url2"
        const val ARG_BTN3_TEXT = "btn3"
        const val ARG_BTN3_URL = "url3"
    }
}
