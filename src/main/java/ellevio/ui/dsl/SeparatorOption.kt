/*
 * A section separator with a title, a summary and a spacing frame with top and bottom shadows
 * whose visibility follows the Type. On construction it reads the title, type and thickness from
 * the SeparatorOption styled attributes and then clears the summary. setThickness sizes the frame
 * so that the given thickness includes the visible shadow. It therefore depends on the shadow
 * visibility the type setter has already applied, and changing the type afterwards does not resize
 * the frame.
 */
package ellevio.ui.dsl

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.pelmebex.talker.R

class SeparatorOption @JvmOverloads constructor(context: Context,
                                                      attrs: AttributeSet? = null,
                                                      defStyleAttr: Int = 0)
    : LinearLayout(context, attrs, defStyleAttr) {

    val titleView : TextView
    val summaryView: TextView

    var title
        get() = titleView.text
        set(value) {
            titleView.text = value
            titleView.visibility = if (value != null && value.isNotBlank()) View.VISIBLE else View.GONE
            requestLayout()
        }

    var titleResource: Int
        get() = throw UnsupportedOperationException()
        set(value) {
            titleView.setText(value)
            titleView.visibility = View.VISIBLE
            requestLayout()
        }

    var summary
        get() = summaryView.text
        set(value) {
            summaryView.text = value
            // A blank summary hides the view; init sets it to an empty string so it starts hidden.
            summaryView.visibility = if (value != null && value.isNotBlank()) View.VISIBLE else View.GONE
            requestLayout()
        }

    var summaryResource: Int
        get() = throw UnsupportedOperationException()
        set(value) {
            summaryView.setText(value)
            summaryView.visibility = View.VISIBLE
            requestLayout()
        }

    /**
     * value orders the positions: -1 removes the spacing, and the type setter compares 0, 1 and 2
     * to choose which shadows show.
     */
    enum class Type(val value: Int) {
        NoSpacing(-1), First(0), Middle(1), Last(2)
    }

    var type: Type = Type.Middle
        set(value) {
            field = value
            val frame = findViewById<View>(R.id.separation_frame)
            // First shows only the bottom shadow, Middle shows both and Last shows only the top;
            // NoSpacing hides the frame and skips the shadow update.
            frame.visibility = if (value == Type.NoSpacing) View.GONE else View.VISIBLE
            if (frame.visibility != View.GONE) {
                val topShadow = findViewById<View>(R.id.top_shadow)
                val bottomShadow = findViewById<View>(R.id.bottom_shadow)

                topShadow.visibility = if (value.value > 0) View.VISIBLE else View.GONE
                bottomShadow.visibility = if (value.value >= 2) View.GONE else View.VISIBLE
            }
        }

    /** The setter's form that some callers use. */
    @JvmName("applyType")
    fun setType(value: Type) {
        type = value
    }

    /**
     * The property form of [setThickness] that most callers use; it reads back the last value set,
     * or -1.
     */
    var thickness: Int = -1
        @JvmName("applyThickness")
        set(value) {
            field = value
            setThickness(value)
        }

    fun setThickness(thickness: Int) {
        val frame = findViewById<View>(R.id.separation_frame)
        val topShadow = findViewById<View>(R.id.top_shadow)
        val bottomShadow = findViewById<View>(R.id.bottom_shadow)

        // a visible top shadow is subtracted, otherwise a visible bottom shadow is added
        val topShadowHeight = if (topShadow.visibility == View.VISIBLE) topShadow.layoutParams?.height ?: 0 else 0
        val bottomShadowHeight = if (bottomShadow.visibility == View.VISIBLE) bottomShadow.layoutParams?.height ?: 0 else 0
        val shadowHeights = if (topShadow.visibility == View.VISIBLE) topShadowHeight else -bottomShadowHeight

        val layoutParams = frame.layoutParams
        // Example: thickness 24 with a visible 4 px top shadow gives a 20 px frame; with only a 4
        // px bottom shadow (First), it gives 28.
        layoutParams.height = thickness - shadowHeights
        requestLayout()
    }

    init {
        inflate(context, R.layout.view_material_option_separator, this)
        titleView = findViewById(androidx.media.R.id.title)
        summaryView = findViewById(R.id.summary)
        val ta = context.obtainStyledAttributes(attrs, R.styleable.SeparatorOption)
        try {
            title = ta.getString(2) ?: ""
            // An int matching no Type leaves the setter uncalled, so the shadows keep their
            // inflated visibility.
            when (ta.getInt(3, Type.Middle.value)) {
                Type.NoSpacing.value -> type = Type.NoSpacing
                Type.First.value -> type = Type.First
                Type.Middle.value -> type = Type.Middle
                Type.Last.value -> type = Type.Last
            }
            // Applied after the type so that the shadow visibility setThickness reads is already
            // final; -1 means the attribute is absent, and the layout height is kept.
            val thickness = ta.getDimensionPixelSize(1, -1)
            if (thickness != -1) {
                setThickness(thickness)
            }
            summary = ""
        } finally {
            // Recycled in finally so the TypedArray is returned even if a setter throws.
            ta.recycle()
        }
    }
}
