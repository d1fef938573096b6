/*
 * A BaseOption row on the generic layout with a fixed background, whose title view starts hidden
 * and gets LinkMovementMethod so links in its text respond to taps.
 */
package ellevio.ui.dsl

import android.content.Context
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.View
import com.pelmebex.talker.R
import ellevio.ui.helpers.getOpaque
import ellevio.ui.helpers.setBackgroundColor

class LinkedTextOption @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseOption(context, attrs, defStyleAttr) {
    override fun getLayoutId(): Int =
        R.layout.view_material_option_generic

    init {
        setDividerHasPadding(true)
        init(attrs)
        setBackgroundColor(getOpaque(0xeeeeee))
        // Hidden by default; the movement method set next still applies once a caller shows the
        // title.
        titleView.visibility = View.GONE
        titleView.movementMethod = LinkMovementMethod.getInstance()
    }
}
