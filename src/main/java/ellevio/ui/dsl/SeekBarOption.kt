/*
 * A labelled slider row that maps a SeekBar's zero-based progress onto a min..max range, shows the
 * current value through an optional format string, and draws a bottom divider line. The min, max
 * and value properties all convert through progress + min. Every progress change refreshes the
 * value text, but only changes made by the user reach onChanged. Set min before max, because max
 * is stored in the SeekBar as a span computed from the min in force at that moment.
 */
package ellevio.ui.dsl

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.pelmebex.talker.R

class SeekBarOption @JvmOverloads constructor(context: Context,
                                               attrs: AttributeSet? = null,
                                               defStyleAttr: Int = 0)
    : LinearLayout(context, attrs, defStyleAttr) {

    private val rootLayout = View.inflate(context, R.layout.view_material_option_seekbar, this)
    private val titleView = findViewById<TextView>(R.id.titleView)
    private val iconView = findViewById<ImageView>(R.id.iconView)
    private val seekBar = findViewById<SeekBar>(R.id.seekBar)
    private val percentValue = findViewById<TextView>(R.id.percentValue)

    var titleResource: Int = 0
        set(value) {
            field = value
            titleView.setText(value)
        }

    var valueResource: Int = 0
        set(value) {
            field = value
            updatePercentValue()
        }

    var iconResource: Int = 0
        set(value) {
            field = value
            // An id of 0 hides the icon instead of showing an empty image.
            iconView.visibility = if (value != 0) View.VISIBLE else View.GONE
            iconView.setImageResource(value)
        }

    var min: Int = 0
        set(value) {
            field = value
            updatePercentValue()
        }

    var max: Int = 100
        set(value) {
            field = value
            // The SeekBar only holds the span: with min 10 and max 50 it gets max 40, and a later
            // change to min does not recompute this.
            seekBar.max = value - min
        }

    /**
     * Converts between the range and progress: with min 10, setting value 30 stores progress 20,
     * which reads back as 30.
     */
    var value: Int
        get() = seekBar.progress + min
        set(value) {
            seekBar.progress = value - min
        }

    var onChanged: ((SeekBarOption) -> Unit)? = null

    fun onChanged(handler:(SeekBarOption) -> Unit) : SeekBarOption {
        onChanged = handler
        return this
    }

    init {
        // LinearLayout skips onDraw by default, so without this the divider would never be drawn.
        setWillNotDraw(false)
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                updatePercentValue()
                // Programmatic changes through value still refresh the text above but do not call
                // onChanged.
                if (fromUser) {
                    onChanged?.invoke(this@SeekBarOption)
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    private fun updatePercentValue() {
        val percent = seekBar.progress + min
        if (valueResource != 0) {
            // The resource is a format string given the range value, so progress 5 with min 10 is
            // shown as 15.
            percentValue.text = context.getString(valueResource, percent)
            percentValue.visibility = View.VISIBLE
        } else {
            percentValue.visibility = View.GONE
        }
    }

    private val dividerPaint = Paint().apply {
        style = Paint.Style.STROKE
        isAntiAlias = true
        color = 0xFFE1E1E1.toInt()
    }

    var dividerVisible: Boolean = true
        set(value) {
            field = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (dividerVisible) {
            // The line sits on the last pixel row of the view's measured bounds.
            canvas.drawLine(0f, measuredHeight - 1f, measuredWidth.toFloat(), measuredHeight - 1f, dividerPaint)
        }
    }
}
