/*
 * An open option row that reports clicks on the whole row to onClicked; its builder returns this
 * so calls can be chained.
 */
package ellevio.ui.dsl

import android.content.Context
import android.util.AttributeSet

import com.pelmebex.talker.R

import ellevio.utils.setOnClickOnceListener

open class ReferenceOption @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : BaseOption(context, attrs, defStyleAttr) {

    init {
        setDividerHasPadding(true)
        init(attrs)

        // onClicked is read at click time, so a handler assigned after construction is still used;
        // with none set, clicks do nothing.
        setOnClickOnceListener {
            onClicked?.invoke(this)
        }
    }

    var onClicked: ((ReferenceOption) -> Unit)? = null

    fun onClicked(handler: (ReferenceOption) -> Unit) = apply {
        this.onClicked = handler
    }

    override fun getLayoutId() = R.layout.view_material_option_generic
}
