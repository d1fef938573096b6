/*
 * A compound view that inflates a back control and a next control and forwards their clicks to an
 * optional listener. Three properties push state into the inflated children: back visibility, next
 * label text, and whether next is enabled. Each setter writes to the views only when the value
 * actually changes, so the layout's own initial appearance stays until a differing value is
 * assigned.
 */
package ellevio.ui.elements

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.pelmebex.talker.R

class NavigationStepper @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * The defaults true, empty text and true are never pushed to the views; assigning the same
     * value to a new instance does nothing, so the layout XML must match these defaults.
     */
    var navigateBackVisible: Boolean = true
        set(value) {
            if (field != value) {
                field = value
                findViewById<View>(R.id.navigateBack)?.visibility = if (value) VISIBLE else GONE
            }
        }
    var navigationNextText: String = ""
        set(value) {
            if (field != value) {
                field = value
                findViewById<TextView>(R.id.navigateNextText)?.text = value
            }
        }
    var navigationNextEnabled: Boolean = true
        set(value) {
            if (field != value) {
                field = value
                // Disabling next switches its label to the hint color and makes the control
                // non-clickable, so taps no longer reach onNavigationStepNext.
                val color = ContextCompat.getColor(context, if (value) R.color.colorTextAccent else R.color.colorTextHint)
                findViewById<View>(R.id.navigateNext)?.isClickable = value
                findViewById<TextView>(R.id.navigateNextText)?.setTextColor(color)
            }
        }

    var listener: Listener? = null

    init {
        // Inflation must precede the lookups below, which use non-null findViewById and would fail
        // at construction if the layout lacked these ids.
        inflate(context, R.layout.view_navigation_stepper, this)

        // The listener is read at click time, so it may be set or replaced after construction;
        // while it is null, clicks are ignored.
        findViewById<View>(R.id.navigateBack).setOnClickListener {
            listener?.onNavigationStepBack()
        }

        findViewById<View>(R.id.navigateNext).setOnClickListener {
            listener?.onNavigationStepNext()
        }
    }

    interface Listener {
        fun onNavigationStepBack()
        fun onNavigationStepNext()
    }
}
