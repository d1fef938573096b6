/*
 * Shows an option row with a switch that flips on any click on the row and reports the new value.
 */
package ellevio.ui.dsl

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.SwitchCompat
import com.pelmebex.talker.R

class GreatSwitchOption @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseOption(context, attrs, defStyleAttr) {
    var onChanged: ((GreatSwitchOption, Boolean) -> Unit)? = null

    override fun getLayoutId(): Int {
        return R.layout.view_material_option_great_switch
    }

    var state: Boolean
        get() = toggle.isChecked
        set(value) { toggle.isChecked = value }

    val toggle: SwitchCompat

    init {
        init(attrs)
        toggle = findViewById(R.id.toggle)
        val a = context.obtainStyledAttributes(attrs, R.styleable.GreatSwitchOption)
        try {
            // Index 0 sets the starting state, off when absent; onChanged is not called for it.
            state = a.getBoolean(0, false)
        } finally {
            a.recycle()
        }
        setOnClickListener {
            // The state flips before the handler runs, so the handler gets the new value; unlike
            // the other options, these clicks are not filtered for quick repeats.
            state = !state
            onChanged?.invoke(this, state)
        }
    }

    fun onChanged(handler: (GreatSwitchOption, Boolean) -> Unit): GreatSwitchOption {
        onChanged = handler; return this
    }
}
