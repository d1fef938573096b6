/*
 * Gives clickable option rows a click callback that ignores quick repeats, and leaves the layout
 * to subclasses through getLayoutId.
 */
package ellevio.ui.dsl

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import ellevio.utils.ONCE_CLICK_SHORT_TIMEOUT
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView

abstract class ClickableBaseOption @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseOption(context, attrs, defStyleAttr) {
    var onClicked: ((ClickableBaseOption) -> Unit)? = null

    init {
        init(attrs)
        setOnClickListener { view ->
            // Ignore repeated clicks on the same view within the timeout
            val identityHashCode = System.identityHashCode(view)
            // The last view and time are shared globals, so a click on any other view always
            // passes. A repeat on this view passes only once the timeout has elapsed since the
            // last accepted click.
            if (setOnClickOnceListener_lastView != identityHashCode ||
                SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked >= ONCE_CLICK_SHORT_TIMEOUT
            ) {
                setOnClickOnceListener_lastView = identityHashCode
                setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
                // Accepted clicks still update the shared state when no handler is set.
                onClicked?.invoke(this)
            }
        }
    }

    fun onClicked(handler: (ClickableBaseOption) -> Unit): ClickableBaseOption {
        onClicked = handler; return this
    }
}
