/*
 * Shows an option row whose layout adds an action icon, and reports clicks to one handler while
 * ignoring quick repeats. The constructor first turns on the padded divider. It then calls the
 * inherited init to inflate the layout and bind the shared views. Only after that does it look up
 * the action icon, so the icon field is set before any setter can use it.
 */
package ellevio.ui.dsl

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import com.pelmebex.talker.R
import ellevio.utils.ONCE_CLICK_SHORT_TIMEOUT
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView

class ActionOption @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseOption(context, attrs, defStyleAttr) {
    var onClicked: ((ActionOption) -> Unit)? = null

    /**
     * Stays -1 until set; setting any resource also makes the icon visible, and nothing here hides
     * it again.
     */
    var actionIconResource = -1
        set(value) {
            field = value
            actionIconView.setImageResource(value)
            actionIconView.setVisibility(View.VISIBLE)
        }

    override fun getLayoutId(): Int {
        return R.layout.view_material_option_with_action
    }

    private val actionIconView: ImageView

    init {
        dividerHasPadding = true
        init(attrs)
        actionIconView = findViewById(R.id.actionIcon)
        setOnClickListener { view ->
            // Ignore repeated clicks on the same view within the timeout
            val identityHashCode = System.identityHashCode(view)
            if (setOnClickOnceListener_lastView != identityHashCode ||
                SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked >= ONCE_CLICK_SHORT_TIMEOUT
            ) {
                setOnClickOnceListener_lastView = identityHashCode
                setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
                onClicked?.invoke(this)
            }
        }
    }

    fun onClicked(handler: (ActionOption) -> Unit): ActionOption {
        onClicked = handler; return this
    }
}
