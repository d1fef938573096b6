/*
 * Draws a 270-degree round-capped arc whose start angle follows a one-second linear ValueAnimator
 * repeating from 0 to 360, so the arc turns a full circle each second while running. The arc is
 * inset from the bounds by the padding and by half the stroke width. setIntrinsicSize stores size
 * and padding and sets the bounds to the resulting intrinsic size. The stroke, colour, alpha and
 * filter setters all invalidate.
 */
package ellevio.ui.elements

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.view.animation.LinearInterpolator

/**
 * A spinning arc, the progress indicator of buttons and toolbars. Its intrinsic size is the arc's
 * size plus the padding given to [setIntrinsicSize].
 */
class LoadingIndicatorDrawable : Drawable(), Animatable {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val arcBounds = RectF()
    private var angle = 0f
    /**
     * A value of -1 means no intrinsic size, which the getters report as -1.
     */
    private var width = -1
    private var height = -1
    private var paddingLeft = 0
    private var paddingTop = 0
    private var paddingRight = 0
    private var paddingBottom = 0

    private val animator = ValueAnimator.ofFloat(0f, 360f).apply {
        duration = 1000
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener {
            angle = it.animatedValue as Float
            invalidateSelf()
        }
    }

    var strokeWidth: Float
        get() = paint.strokeWidth
        set(value) {
            paint.strokeWidth = value
            invalidateSelf()
        }

    var strokeColor: Int
        get() = paint.color
        set(value) {
            paint.color = value
            invalidateSelf()
        }

    fun setIntrinsicSize(width: Int, height: Int, paddingLeft: Int, paddingTop: Int, paddingRight: Int, paddingBottom: Int) {
        this.width = width
        this.height = height
        this.paddingLeft = paddingLeft
        this.paddingTop = paddingTop
        this.paddingRight = paddingRight
        this.paddingBottom = paddingBottom
        // The bounds follow the intrinsic size: width 24 with padding 4 on each side gives bounds
        // 0,0,32,32.
        setBounds(0, 0, intrinsicWidth, intrinsicHeight)
    }

    override fun getIntrinsicWidth() = if (width < 0) -1 else width + paddingLeft + paddingRight

    override fun getIntrinsicHeight() = if (height < 0) -1 else height + paddingTop + paddingBottom

    override fun draw(canvas: Canvas) {
        val b = bounds
        // Half the stroke is inset so the stroke stays inside the padded area. With stroke 4 and
        // the 32 px example, the arc's rect runs from 6 to 26.
        val inset = paint.strokeWidth / 2
        arcBounds.set(b.left + paddingLeft + inset, b.top + paddingTop + inset, b.right - paddingRight - inset, b.bottom - paddingBottom - inset)
        // Subtracting 90 puts the arc's start at the top when angle is 0, since drawArc measures
        // from the 3 o'clock direction.
        canvas.drawArc(arcBounds, angle - 90f, 270f, false, paint)
    }

    override fun start() {
        // The isStarted check keeps a second start from restarting the rotation at 0.
        if (!animator.isStarted) animator.start()
    }

    override fun stop() {
        animator.cancel()
    }

    override fun isRunning() = animator.isRunning

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    /**
     * Reported as translucent because the arc covers only part of the bounds.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
