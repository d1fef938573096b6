/*
 * An option row using the value layout that reports clicks to onClicked through the short
 * click-once listener rather than the one ReferenceOption uses.
 */
package ellevio.ui.dsl

import android.content.Context
import android.util.AttributeSet

import com.pelmebex.talker.R

import ellevio.utils.setOnClickOnceShortListener

class ReferenceValueOption @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : BaseOption(context, attrs, defStyleAttr) {

    init {
        setDividerHasPadding(true)
        init(attrs)

        // onClicked is read when the click fires, so it may be set after construction; if it is
        // null, the click is ignored.
        setOnClickOnceShortListener {
            onClicked?.invoke(this)
        }
    }

    var onClicked: ((ReferenceValueOption) -> Unit)? = null

    fun onClicked(handler: (ReferenceValueOption) -> Unit) = apply {
        this.onClicked = handler
    }

    override fun getLayoutId() = R.layout.view_material_option_value
}
