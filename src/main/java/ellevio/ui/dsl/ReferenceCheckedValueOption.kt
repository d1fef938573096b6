/*
 * An option row whose layout holds a check icon. The icon is exposed as checkedIcon so callers can
 * change it, and the divider is padded.
 */
package ellevio.ui.dsl

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

import com.pelmebex.talker.R

class ReferenceCheckedValueOption @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ClickableBaseOption(context, attrs, defStyleAttr) {

    var checkedIcon: ImageView

    init {
        setDividerHasPadding(true)
        init(attrs)
        checkedIcon = findViewById(R.id.checkedIcon)
    }

    override fun getLayoutId() = R.layout.view_material_option_checked
}
