/*
 * A horizontal row with a title, an optional subtitle and a radio toggle, inflated from a view
 * binding into this layout. Clicking the row does not flip the toggle. It passes the toggle's
 * current state to onChanged, and the caller sets isChecked. The onChanged and checked builders
 * return this so calls can be chained.
 */
package ellevio.ui.dsl

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ViewMaterialOptionRadiobuttonBinding

import ellevio.ui.helpers.setCheckedWithoutUncheckAnimation
import ellevio.utils.applyRippleBackground
import ellevio.utils.setOnClickOnceListener

class RadioButtonOption @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val views = ViewMaterialOptionRadiobuttonBinding.inflate(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater, this)

    var title: CharSequence?
        get() = views.title.text
        set(value) {
            views.title.text = value
        }

    var subtitle: CharSequence?
        get() = views.subtitle.text
        set(value) {
            views.subtitle.text = value
            // A null or empty subtitle is set to GONE, so it takes no space in the row.
            views.subtitle.visibility = if (value.isNullOrEmpty()) View.GONE else View.VISIBLE
        }

    var separator: Boolean = true
    get() = field
    set(value) {
        field = value
        // Resource 0 clears the background, which removes the bottom line.
        views.valueBlock.setBackgroundResource(if (value) R.drawable.bottom_line_background else 0)
    }

    var onChanged: ((RadioButtonOption, Boolean) -> Unit)? = null

    fun onChanged(handler: (RadioButtonOption, Boolean) -> Unit) = apply {
        this.onChanged = handler
    }

    var isChecked: Boolean
        get() = views.toggle.isChecked
        set(value) {
            views.toggle.setCheckedWithoutUncheckAnimation(value)
        }

    fun checked(value: Boolean) = apply {
        this.isChecked = value
    }

    init {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL

        applyRippleBackground()


        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.RadioButtonOption)

        // The finally block recycles the typed array even if reading a string throws.
        try {
            this.title = typedArray.getString(1)
            this.subtitle = typedArray.getString(0)
        } finally {
            typedArray.recycle()
        }

        views.root.setOnClickOnceListener {
            // Passes the state from before any change the handler makes, for example false for an
            // unchecked row.
            onChanged?.invoke(this, views.toggle.isChecked)
        }
    }
}
