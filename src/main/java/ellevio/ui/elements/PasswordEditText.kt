/*
 * A FrameLayout that inflates a password field with an eye toggle and forwards the text, watcher
 * and editor-action calls to the inner field. Tapping the toggle switches between the masked and
 * visible password input types, keeps the cursor in place and swaps the icon. updateBackground
 * copies the inner field's focused and enabled state onto the container background and the toggle
 * image. It runs after init, on each focus change and from setEnabled.
 */
package ellevio.ui.elements

import android.content.Context
import android.graphics.Typeface
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import com.pelmebex.talker.R

class PasswordEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    private val passwordInput: AppCompatEditText
    private val passwordVisibilityToggle: ImageView

    /**
     * Records which mode the toggle last applied, and the click handler switches to the opposite
     * mode; setting this property directly does not change the field.
     */
    var passwordVisible = false

    init {
        inflate(context, R.layout.view_password_edittext, this)
        passwordInput = findViewById(R.id.password_edittext_input)
        passwordVisibilityToggle = findViewById(R.id.password_edittext_toggle)

        passwordInput.onFocusChangeListener = OnFocusChangeListener { _, _ ->
            updateBackground()
        }
        passwordVisibilityToggle.setOnClickListener {
            // The cursor position is saved before the input type changes and restored afterwards,
            // so the cursor stays where it was.
            val start = passwordInput.selectionStart
            if (passwordVisible) {
                passwordInput.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
                // Both branches set the sans-serif typeface because a password input type can
                // switch the field to a monospace typeface.
                passwordInput.typeface = Typeface.SANS_SERIF
                passwordVisibilityToggle.setImageResource(R.drawable.login_icon_eye_close)
            }
            else {
                passwordInput.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or InputType.TYPE_CLASS_TEXT
                passwordInput.typeface = Typeface.SANS_SERIF
                passwordVisibilityToggle.setImageResource(R.drawable.login_icon_eye_open)
            }

            passwordVisible = !passwordVisible
            passwordInput.setSelection(start)
        }


        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.PasswordEditText)

        // Index 0 holds the hint attribute
        val hint = typedArray.getString(0)
        // If the attribute is missing, the hint from the inflated layout is kept.
        if (hint != null) {
            passwordInput.hint = hint
        }

        // The TypedArray must be recycled once it has been read.
        typedArray.recycle()

        updateBackground()
    }

    fun getText() = passwordInput.text

    fun setText(text: Editable?) {
        passwordInput.setText(text)
    }

    fun setText(text: CharSequence) {
        passwordInput.setText(text)
    }

    fun addTextChangedListener(watcher: TextWatcher) {
        passwordInput.addTextChangedListener(watcher)
    }

    fun removeTextChangedListener(watcher: TextWatcher) {
        passwordInput.removeTextChangedListener(watcher)
    }

    fun setOnEditorActionListener(listener: TextView.OnEditorActionListener) {
        passwordInput.setOnEditorActionListener(listener)
    }

    override fun setEnabled(enabled: Boolean) {
        passwordInput.isEnabled = enabled
        // The toggle only stops being clickable, so while disabled the visibility mode stays as it
        // was.
        passwordVisibilityToggle.isClickable = enabled
        super.setEnabled(enabled)
        updateBackground()
    }

    private fun updateBackground() {
        // The state set is built fresh on each call: for example, a focused, enabled field gives
        // [state_focused, state_enabled], while an unfocused, disabled field gives an empty array.
        var states = IntArray(0)
        if (passwordInput.hasFocus()) {
            states += android.R.attr.state_focused
        }
        if (passwordInput.isEnabled) {
            states += android.R.attr.state_enabled
        }
        background?.state = states
        // merge = false replaces the toggle's extra image states with this set instead of adding
        // to them.
        passwordVisibilityToggle.setImageState(states, false)
    }
}
