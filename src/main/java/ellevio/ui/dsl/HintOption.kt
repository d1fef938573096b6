/*
 * Shows a hint row with a padded divider and reports clicks to one handler, ignoring quick
 * repeats.
 */
package ellevio.ui.dsl

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import com.pelmebex.talker.R
import ellevio.utils.ONCE_CLICK_TIMEOUT
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView

class HintOption @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseOption(context, attrs, defStyleAttr) {
    var onClicked: ((HintOption) -> Unit)? = null

    override fun getLayoutId(): Int {
        return R.layout.view_material_option_hint
    }

    init {
        dividerHasPadding = true
        init(attrs)
        setOnClickListener { view ->
            // Ignore repeated clicks on the same view within the timeout
            val identityHashCode = System.identityHashCode(view)
            // This uses ONCE_CLICK_TIMEOUT rather than the short timeout the other options use,
            // yet shares the global last view and time with them. A click on another option in
            // between therefore lets a repeat here pass at once.
            if (setOnClickOnceListener_lastView != identityHashCode ||
                SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked >= ONCE_CLICK_TIMEOUT
            ) {
                setOnClickOnceListener_lastView = identityHashCode
                setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
                onClicked?.invoke(this)
            }
        }
    }

    fun onClicked(handler: (HintOption) -> Unit): HintOption {
        onClicked = handler; return this
    }
}
