/*
 * A link row built on BaseOption with its own layout id; init attaches one click listener that
 * calls whatever onClicked holds when the click happens.
 */
package ellevio.ui.dsl

import android.content.Context
import android.util.AttributeSet
import com.pelmebex.talker.R
import ellevio.utils.setOnClickOnceListener

class LinkOption @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseOption(context, attrs, defStyleAttr) {

    override fun getLayoutId(): Int =
        R.layout.view_material_option_link
    var onClicked: (LinkOption.() -> Unit)? = null

    init {
        setDividerHasPadding(true)
        init(attrs)
        setOnClickOnceListener {
            onClicked?.invoke(this@LinkOption)
        }
    }

    /**
     * Replaces the handler that the listener from init picks up, and returns this for chaining.
     */
    fun onClicked(handler: LinkOption.() -> Unit): LinkOption {
        onClicked = handler
        return this
    }

}
