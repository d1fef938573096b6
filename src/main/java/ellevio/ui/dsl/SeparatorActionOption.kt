/*
 * A separator row with a title and a clickable action icon. Its spacing frame and its top and
 * bottom shadows follow the same SeparatorOption.Type rules as SeparatorOption. The title and icon
 * resource properties are write-only, and each setter forces its view visible and requests a new
 * layout. Icon clicks are throttled through state shared in ellevio.utils before onActionClicked
 * is called. Thickness sets the frame height directly, without the shadow adjustment that
 * SeparatorOption makes.
 */
package ellevio.ui.dsl

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.pelmebex.talker.R
import ellevio.utils.ONCE_CLICK_TIMEOUT
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView

class SeparatorActionOption @JvmOverloads constructor(context: Context,
                                                      attrs: AttributeSet? = null,
                                                      defStyleAttr: Int = 0)
    : LinearLayout(context, attrs, defStyleAttr) {

    val titleView : TextView
    val iconView : ImageView

    var title
        get() = titleView.text
        set(value) {
            titleView.text = value
            // A null or blank title hides the view, so the row collapses to the separator and icon
            // alone.
            titleView.visibility = if (value != null && value.isNotBlank()) View.VISIBLE else View.GONE
            requestLayout()
        }

    /**
     * Write-only: reading throws, and setting always shows the title even if the resource text is
     * blank.
     */
    var titleResource: Int
        get() = throw UnsupportedOperationException()
        set(value) {
            titleView.setText(value)
            titleView.visibility = View.VISIBLE
            requestLayout()
        }

    var iconResource: Int
        get() = throw UnsupportedOperationException()
        set(value) {
            iconView.setImageResource(value)
            iconView.visibility = View.VISIBLE
            requestLayout()
        }

    var type: SeparatorOption.Type = SeparatorOption.Type.Middle
        set(value) {
            field = value
            val frame = findViewById<View>(R.id.separation_frame)
            // NoSpacing hides the whole frame and leaves the shadows untouched; First (0) shows
            // only the bottom shadow, Middle (1) shows both, and Last (2) shows only the top.
            frame.visibility = if (value == SeparatorOption.Type.NoSpacing) View.GONE else View.VISIBLE
            if (frame.visibility != View.GONE) {
                val topShadow = findViewById<View>(R.id.top_shadow)
                val bottomShadow = findViewById<View>(R.id.bottom_shadow)

                topShadow.visibility = if (value.value > 0) View.VISIBLE else View.GONE
                bottomShadow.visibility = if (value.value >= 2) View.GONE else View.VISIBLE
            }
        }

    /**
     * The property form of [setThickness] that most callers use; it reads back the last value set,
     * or -1.
     */
    var thickness: Int = -1
        /**
         * The JVM name keeps this setter from clashing with the setThickness(Int) function below.
         */
        @JvmName("applyThickness")
        set(value) {
            field = value
            setThickness(value)
        }

    fun setThickness(thickness: Int) {
        val frame = findViewById<View>(R.id.separation_frame)
        frame.layoutParams.height = thickness
        requestLayout()
    }

    var onActionClicked: ((SeparatorActionOption) -> Unit)? = null

    fun onActionClicked(handler: (SeparatorActionOption) -> Unit) : SeparatorActionOption {
        onActionClicked = handler
        return this
    }

    init {
        inflate(context, R.layout.view_material_option_separator_action, this)
        titleView = findViewById(androidx.media.R.id.title)
        iconView = findViewById(androidx.media.R.id.icon)
        iconView.setOnClickListener { view ->
            // ignore repeated clicks on the same view within ONCE_CLICK_TIMEOUT
            val identityHashCode = System.identityHashCode(view)
            // The last view and time are shared state, so a click on any other throttled view
            // replaces the stored view and lets a quick click on this one through again.
            if (setOnClickOnceListener_lastView != identityHashCode
                || SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked >= ONCE_CLICK_TIMEOUT) {
                setOnClickOnceListener_lastView = identityHashCode
                setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
                onActionClicked?.invoke(this@SeparatorActionOption)
            }
        }
    }
}
