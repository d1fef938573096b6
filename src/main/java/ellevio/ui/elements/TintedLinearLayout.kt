/*
 * Draws a solid rectangle of a tint color over this LinearLayout's children, and keeps touches
 * from reaching the children when the layout is not clickable. setTint installs a fill paint when
 * enabled, or fades the current paint's alpha to zero over 200 ms when disabled. dispatchDraw
 * draws the rectangle after the children, so the tint covers them.
 */
package ellevio.ui.elements

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout

class TintedLinearLayout : LinearLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    private var tintPaint: Paint? = null

    fun setTint(enabled: Boolean, tintColor: Int) {
        // Acts when the enabled state flips, when no paint exists, or when the color differs. A
        // call with false while no paint exists only invalidates.
        if (enabled != (tintPaint != null) || tintPaint == null || tintPaint!!.color != tintColor) {
            if (enabled) {
                tintPaint = Paint(Paint.ANTI_ALIAS_FLAG).also {
                    it.style = Paint.Style.FILL
                    it.color = tintColor
                }
            } else if (tintPaint != null) {
                val paint = tintPaint!!
                // The fade runs on the captured paint, not on the field, so a new paint set by
                // setTint(true, ...) during the fade is left untouched.
                ValueAnimator.ofInt(paint.alpha, 0).also {
                    it.duration = 200L
                    it.interpolator = LinearInterpolator()
                    it.addUpdateListener { animator: ValueAnimator ->
                        paint.alpha = animator.animatedValue as Int
                        // Drop the faded-out paint unless a new tint replaced it meanwhile
                        if (paint.alpha < 1 && tintPaint === paint) {
                            tintPaint = null
                        }
                        invalidate()
                    }
                    it.start()
                }
            }
            invalidate()
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)

        tintPaint?.also {
            canvas.drawRect(0f, 0f, measuredWidth.toFloat(), measuredHeight.toFloat(), it)
        }
    }

    /**
     * Returning true sends every touch to this layout's own onTouchEvent, so children never
     * receive one.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (isClickable) {
            return super.onInterceptTouchEvent(ev)
        }
        return true
    }
}
