/*
 * Draws a vertical stroke along the layout's left edge and can forward its touches to another view
 * so that view shows the press state and ripple hotspot. The stroke's color, width and top and
 * bottom insets come from styled attributes or from setters, and each setter redraws. Every touch
 * goes through passTouchRippleToItemView first and then gets normal LinearLayout handling.
 */
package ellevio.ui.elements

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import com.pelmebex.talker.R
import ellevio.utils.dpToPx
import ellevio.utils.positionRelativeTo

class QuoteLinearLayout @JvmOverloads constructor(
	context: Context,
	attrs: AttributeSet? = null,
	defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
	private val quotePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		style = Paint.Style.STROKE
		strokeCap = Paint.Cap.ROUND
	}

	var rippleDelegateView: View? = null

	var quoteStrokeColor: Int
		get() = quotePaint.color
		set(value) {
			quotePaint.color = value
			invalidate()
		}

	var quoteStrokeWidth: Float
		get() = quotePaint.strokeWidth
		set(value) {
			quotePaint.strokeWidth = value
			invalidate()
		}

	var quoteStrokePaddingTop: Float = 0f
		set(value) {
			field = value
			invalidate()
		}

	var quoteStrokePaddingBottom: Float = 0f
		set(value) {
			field = value
			invalidate()
		}

	init {
		val a = context.obtainStyledAttributes(attrs, R.styleable.QuoteLinearLayout)
		try {
			quoteStrokeColor = a.getColor(0, 0xffff0000.toInt())
			quoteStrokeWidth = a.getDimension(3, context.dpToPx(2f))
			quoteStrokePaddingTop = a.getDimension(2, 0f)
			quoteStrokePaddingBottom = a.getDimension(1, 0f)
		} finally {
			a.recycle()
		}
		// LinearLayout skips onDraw when it has no background, so without this the stroke would
		// never be drawn.
		setWillNotDraw(false)
	}

	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)
		// The line sits at half the stroke width so the whole stroke stays inside the view; a 4px
		// stroke is centered at x=2 and covers 0 to 4.
		val halfWidth = quotePaint.strokeWidth / 2
		canvas.drawLine(
			halfWidth,
			paddingTop + quoteStrokePaddingTop,
			halfWidth,
			measuredHeight - paddingBottom - quoteStrokePaddingBottom,
			quotePaint
		)
	}

	override fun onTouchEvent(event: MotionEvent): Boolean {
		if (rippleDelegateView != null) {
			passTouchRippleToItemView(this, event)
		}
		// The super result is returned whether or not the touch was forwarded, so forwarding never
		// changes which view consumes the event.
		return super.onTouchEvent(event)
	}

	private fun passTouchRippleToItemView(v: View, e: MotionEvent) {
		if (rippleDelegateView == null) return
		// Adding this view's offset within rippleDelegateView to the event coordinates converts
		// the touch point into the delegate's space, so its hotspot lands under the finger.
		val p = v.positionRelativeTo(rippleDelegateView!!)
		rippleDelegateView!!.drawableHotspotChanged (
			p.x + e.x,
			p.y + e.y
		)
		// Down presses the delegate and up or cancel releases it; moves only update the hotspot.
		when (e.actionMasked) {
			MotionEvent.ACTION_DOWN -> {
				rippleDelegateView!!.isPressed = true
			}
			MotionEvent.ACTION_CANCEL,
			MotionEvent.ACTION_UP -> {
				rippleDelegateView!!.isPressed = false
			}
		}
	}
}
