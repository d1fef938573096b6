/*
 * A ReferenceOption that also shows the point view when the layout has one; the nullable lookup
 * keeps a layout without it from failing.
 */
package ellevio.ui.dsl

import android.content.Context
import android.util.AttributeSet
import android.view.View

import com.pelmebex.talker.R

class ReferenceOptionWithPoint @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ReferenceOption(context, attrs, defStyleAttr) {

    init {
        init(attrs)
        findViewById<View?>(R.id.point)?.visibility = View.VISIBLE
    }

    override fun getLayoutId() = R.layout.view_material_option_generic
}
