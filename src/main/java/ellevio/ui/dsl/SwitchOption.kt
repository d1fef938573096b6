package ellevio.ui.dsl

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import com.pelmebex.talker.R

class SwitchOption @JvmOverloads constructor(context: Context,
                                             attrs: AttributeSet? = null,
                                             defStyleAttr: Int = 0)
    : BaseOption(context, attrs, defStyleAttr) {

    val toggle : SwitchCompat

    /**
     * A function, not a field, so it returns the id even when called from the superclass
     * constructor, before this class's fields are set.
     */
    override fun getLayoutId(): Int =
        R.layout.view_material_option_generic

    init {
        init(attrs)
        toggle = findViewById(R.id.toggle)
        toggle.visibility = View.VISIBLE

        val ta = context.obtainStyledAttributes(attrs, R.styleable.SwitchOption)
        try {
            toggle.isChecked = ta.getBoolean(0, false)
        } finally {
            ta.recycle()
        }

        // onChanged runs only for clicks on the row. Setting state in code never calls it.
        setOnClickListener {
            val newState = !state
            state = newState
            onChanged?.invoke(this, newState)
        }
    }

    var onChanged: ((SwitchOption, Boolean) -> Unit)? = null

    fun onChanged(handler: (SwitchOption, Boolean) -> Unit) : SwitchOption {
        onChanged = handler
        return this
    }

    /** The form most callers use: the handler gets the new state only. */
    fun onChanged(handler: (Boolean) -> Unit) : SwitchOption {
        onChanged = { _, state -> handler(state) }
        return this
    }

    var state
        get() = toggle.isChecked
        set(value) {
            toggle.isChecked = value
        }

    fun state(value: Boolean) : SwitchOption {
        state = value
        return this
    }

    /** The builder form that sets the starting state. */
    fun init(value: Boolean) {
        state = value
    }

    /** The setter's form that some callers use. */
    @JvmName("applyState")
    fun setState(value: Boolean) {
        state = value
    }

    override fun setEnabled(value: Boolean) {
        super.setEnabled(value)
        // The toggle follows the row's enabled state.
        toggle.isEnabled = value
    }
}
