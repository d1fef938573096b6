/*
 * Extends the AppCompat edit text with three hooks. A back-key callback runs before the keyboard
 * handles the key, and a selection callback fires after every selection change. While
 * attachmentDelegate is set when the input connection is created, a wrapped connection advertises
 * image MIME types and forwards committed content to the delegate.
 */
package ellevio.ui.elements

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.view.inputmethod.EditorInfoCompat
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat

/**
 * A text input that reports selection changes to [selectionDelegate] and, while an
 * [attachmentDelegate] is set, accepts content (images, GIFs) committed by the keyboard.
 */
class EditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = androidx.appcompat.R.attr.editTextStyle) :
    AppCompatEditText(context, attrs, defStyleAttr) {

    fun interface AttachmentDelegate {
        fun onAttachment(info: InputContentInfoCompat)
    }

    /**
     * Checked both when the connection is made and again on each commit, so clearing it later
     * makes commits return false.
     */
    var attachmentDelegate: AttachmentDelegate? = null
    var selectionDelegate: ((start: Int, end: Int) -> Unit)? = null
    private var onBackClickListener: (() -> Boolean)? = null

    /**
     * [listener] sees the back key before the keyboard does; returning true consumes it.
     */
    fun setOnBackClickListener(listener: () -> Boolean) {
        onBackClickListener = listener
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        // Only the key-up of back is tested, so the key-down always passes to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && onBackClickListener?.invoke() == true) return true
        return super.onKeyPreIme(keyCode, event)
    }

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        selectionDelegate?.invoke(selStart, selEnd)
    }

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        val connection = super.onCreateInputConnection(outAttrs) ?: return null
        // Without a delegate the keyboard is not told about image support. Setting the delegate
        // later only takes effect once a new input connection is created.
        if (attachmentDelegate == null) return connection
        EditorInfoCompat.setContentMimeTypes(outAttrs, arrayOf("image/*"))
        @Suppress("DEPRECATION")
        return InputConnectionCompat.createWrapper(connection, outAttrs) { info, flags, _ ->
            val delegate = attachmentDelegate ?: return@createWrapper false
            // From API 25, content carrying the read-grant flag needs requestPermission before its
            // URI is read; if that throws, the content is rejected.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && flags and InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION != 0) {
                try {
                    info.requestPermission()
                } catch (e: Exception) {
                    return@createWrapper false
                }
            }
            delegate.onAttachment(info)
            // Returning true tells the keyboard the content was accepted.
            true
        }
    }
}
