/*
 * A horizontal row of two text views from an inflated layout, with handlers for each text and for
 * the whole row, plus a bottom divider line. Each handler setter stores its lambda, attaches a
 * click listener that reads the stored lambda at click time, then recomputes clickability through
 * updateClickable, which isActive also triggers. Setting dividerVisible forces a redraw, and
 * onDraw paints the line while it is set.
 */
package ellevio.ui.dsl

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.pelmebex.talker.R
import ellevio.utils.applyWhiteRippleIfClickable
import ellevio.utils.setOnClickOnceListener

class HorizontalPairOption @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val rootLayout: View
    private var firstView: TextView
    private var secondView: TextView
    private val dividerPaint: Paint
    var dividerVisible = true
        set(value) {
            field = value
            invalidate()
        }
    var isActive: Boolean = true
        set(value) {
            field = value
            updateClickable()
        }
    var firstValue: CharSequence?
        get() = firstView.text
        set(value) = firstView.setText(value)
    var secondValue: CharSequence?
        get() = secondView.text
        set(value) = secondView.setText(value)

    init {
        // ViewGroups skip onDraw by default, so without this the divider would never be painted.
        setWillNotDraw(false)
        // Passing this as root attaches the layout's children to this view and returns this view,
        // so rootLayout clicks cover the whole row.
        rootLayout = inflate(context, R.layout.view_material_option_horizontal, this)
        firstView = findViewById(R.id.firstValue)
        secondView = findViewById(R.id.secondValue)
        dividerPaint = Paint()
        dividerPaint.style = Paint.Style.STROKE
        dividerPaint.isAntiAlias = true
        // The ARGB literal is a Long in Kotlin, hence toInt().
        dividerPaint.color = 0xffe1e1e1.toInt()
    }

    private var onFirstClicked: (HorizontalPairOption.() -> Unit)? = null
    private var onSecondClicked: (HorizontalPairOption.() -> Unit)? = null
    private var onClicked: (HorizontalPairOption.() -> Unit)? = null
    /**
     * Passing null leaves the listener attached but doing nothing, and updateClickable then clears
     * the view's clickable flag; returning this allows chaining.
     */
    fun onFirstClicked(handler: (HorizontalPairOption.() -> Unit)?): HorizontalPairOption {
        onFirstClicked = handler
        firstView.setOnClickOnceListener {
            onFirstClicked?.invoke(this@HorizontalPairOption)
        }
        updateClickable()
        return this
    }

    fun onSecondClicked(handler: (HorizontalPairOption.() -> Unit)?): HorizontalPairOption {
        onSecondClicked = handler
        secondView.setOnClickOnceListener {
            onSecondClicked?.invoke(this@HorizontalPairOption)
        }
        updateClickable()
        return this
    }

    fun onClicked(handler: HorizontalPairOption.() -> Unit): HorizontalPairOption {
        onClicked = handler
        rootLayout.setOnClickOnceListener { onClicked?.invoke(this@HorizontalPairOption) }
        updateClickable()
        return this
    }


    /**
     * Child views keep their own enabled state, so it is pushed to both texts by hand.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        firstView.isEnabled = enabled
        secondView.isEnabled = enabled
    }

    /**
     * A target is clickable only while isActive is true and its handler is non-null; with isActive
     * false, all three turn off even when handlers are set.
     */
    private fun updateClickable() {
        rootLayout.isClickable = (isActive) && onClicked != null
        firstView.isClickable = (isActive) && onFirstClicked != null
        secondView.isClickable = (isActive) && onSecondClicked != null

        rootLayout.applyWhiteRippleIfClickable()
        firstView.applyWhiteRippleIfClickable()
        secondView.applyWhiteRippleIfClickable()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (dividerVisible) {
            // The line sits at measuredHeight - 1, e.g. y = 47 for a 48 px row, keeping the stroke
            // inside the view.
            canvas.drawLine(0f, measuredHeight.toFloat() - 1, measuredWidth.toFloat(), measuredHeight.toFloat() - 1, dividerPaint)
        }

    }
}
