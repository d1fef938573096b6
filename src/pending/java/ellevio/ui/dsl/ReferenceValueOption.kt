package ellevio.ui.dsl

import android.content.Context
import android.util.AttributeSet

import com.pelmebex.talker.R

import ellevio.utils.ONCE_CLICK_SHORT_TIMEOUT
import ellevio.utils.setOnClickOnceListener

class ReferenceValueOption @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : BaseOption(context, attrs, defStyleAttr) {

    init {
        setDividerHasPadding(true)
        init(attrs)

        // Uses the short timeout for repeated clicks. onClicked is read at click time and may be
        // null.
        setOnClickOnceListener(ONCE_CLICK_SHORT_TIMEOUT) {
            onClicked?.invoke(this)
        }
    }

    var onClicked: ((ReferenceValueOption) -> Unit)? = null

    fun onClicked(handler: (ReferenceValueOption) -> Unit) = apply {
        this.onClicked = handler
    }

    override fun getLayoutId() = R.layout.view_material_option_value
}
