/*
 * Draws a clickable image with an optional filled disc behind it and a progress ring on top of it.
 * The ring is made of a full-circle outline, a progress arc that starts at 12 o'clock and runs
 * clockwise, and an optional arc covering the rest of the circle. The paints hold all the styling,
 * and the public properties read and write them and then redraw. setProgress sets a target, and
 * the drawn value either jumps to it or animates toward it. A separate endless animator spins the
 * arc's start angle while floatingProgress is on, and attaching, detaching and visibility changes
 * start or stop it.
 */
package ellevio.ui.elements

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatImageView
import com.pelmebex.talker.R
import java.lang.ref.WeakReference
import kotlin.math.max

/**
 * The disc and ring are fitted to the view's padded bounds, so padding sets how far they sit from
 * the edges.
 */
class CircularProgressButton @JvmOverloads constructor (
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    companion object {

        /**
         * Length of each animated setProgress move from the drawn value to the new target.
         */
        private const val ANIMATION_TIME = 200L //ms
        /**
         * One full 360° turn of the floating arc takes this long, and it repeats without end.
         */
        private const val FLOATING_ANIMATION_TIME = 1000L //ms
    }

    /**
     * Redraws the view on every frame of the endless floating animator. The view is held weakly,
     * so the animator does not keep it reachable, and a collected view simply skips the frame.
     */
    class ProgressAnimatorListener(view: View) :
        ValueAnimator.AnimatorUpdateListener {

        private val view: WeakReference<View> = WeakReference(view)

        override fun onAnimationUpdate(animation: ValueAnimator) {
            view.get()?.invalidate()
        }
    }

    ///////////////////////////////////////////////////////////////////

    var progress: Float = 0f
        /**
         * Holds the target given to setProgress, while the arc is drawn from actualProgress, which
         * may still be animating toward it.
         */
        private set

    /**
     * Stroke width of the full-circle outline. Changing it also requests a layout, and widths
     * under 1 px are never drawn because dispatchDraw truncates the width to Int.
     */
    var outlineWidth: Float
        get() = outlinePaint.strokeWidth
        set(value) {
            // Each setter here compares first, so assigning the same value again causes no redraw
            // or relayout.
            if (outlinePaint.strokeWidth != value) {
                outlinePaint.strokeWidth = value
                invalidate()
                requestLayout()
            }
        }

    var outlineColor: Int
        get() = outlinePaint.color
        set(value) {
            if (outlinePaint.color != value) {
                outlinePaint.color = value
                invalidate()
            }
        }

    /**
     * Sets the width of both the progress arc and the remaining arc, so the two parts of the ring
     * always share one thickness.
     */
    var progressWidth: Float
        get() = progressPaint.strokeWidth
        set(value) {
            if (progressPaint.strokeWidth != value) {
                progressPaint.strokeWidth = value
                remainingPaint.strokeWidth = value
                invalidate()
                requestLayout()
            }
        }

    var progressColor: Int
        get() = progressPaint.color
        set(value) {
            if (progressPaint.color != value) {
                progressPaint.color = value
                invalidate()
            }
        }

    /**
     * Color of the disc drawn behind the image in onDraw; a transparent value skips the disc.
     */
    var fillColor: Int
        get() = fillPaint.color
        set(value) {
            if (fillPaint.color != value) {
                fillPaint.color = value
                invalidate()
            }
        }

    /**
     * Color of the arc from the end of progress back to the start; any color with zero alpha skips
     * it.
     */
    var remainingColor: Int
        get() = remainingPaint.color
        set(value) {
            if (remainingPaint.color != value) {
                remainingPaint.color = value
                invalidate()
            }
        }

    var showProgress: Boolean = true
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    /**
     * Turning this on starts the spin at once. Turning it off cancels the spin and redraws, so the
     * arc goes back to starting at 12 o'clock.
     */
    public var floatingProgress: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                if (value) {
                    floatingAnimator.start()
                } else {
                    floatingAnimator.cancel()
                    invalidate()
                }
            }
        }

    /**
     * Lower bound in degrees for the progress sweep, so zero progress can still show a short tick;
     * for example, 10 with progress 0 draws a 10° arc.
     */
    var minimalTickAngle: Int = 0
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    protected override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // may be called from the super constructor, before the animator exists
        floatingAnimator?.apply {
            // Becoming visible resumes the spin only if floating is on; any other visibility stops
            // it.
            if (visibility == View.VISIBLE) {
                if (floatingProgress) {
                    start()
                }
            } else {
                end()
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Restarts the spin that onDetachedFromWindow cancelled once the view is back in a window.
        if (floatingProgress && visibility == View.VISIBLE && !floatingAnimator.isRunning) {
            floatingAnimator.start()
        }
    }

    override fun onDetachedFromWindow() {
        floatingAnimator.cancel()
        super.onDetachedFromWindow()
    }

    ///////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////// //painting
    ///////////////////////////////////////////////////////////////////////////

    private val outlinePaint =
        Paint().apply {
            style = Paint.Style.STROKE
            isAntiAlias = true
        }

    private val progressPaint = Paint().apply {
        style = Paint.Style.STROKE
        isAntiAlias = true
        // Round caps give the progress arc rounded ends, so even a small minimalTickAngle sweep
        // shows as a visible tick.
        strokeCap = Paint.Cap.ROUND
    }

    private val fillPaint = Paint().apply {
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    private val remainingPaint = Paint().apply {
        style = Paint.Style.STROKE
        isAntiAlias = true
    }

    /**
     * Reused by every draw pass. It is reset from the padding at the start of onDraw and
     * dispatchDraw because the insets below change it.
     */
    private val drawRectF = RectF()

    override fun onDraw(canvas: Canvas) {
        drawRectF.set(
            paddingLeft.toFloat(), paddingTop.toFloat(),
            (width - paddingRight).toFloat(), (height - paddingBottom).toFloat()
        )
        // The disc's radius is half the padded width, so in a non-square view its size follows the
        // width, not the height.
        if (fillColor != Color.TRANSPARENT) {
            canvas.drawCircle(
                drawRectF.centerX(), drawRectF.centerY(), drawRectF.width() / 2, fillPaint
            )
        }

        // The image is drawn after the disc, so the disc sits behind it; the ring is drawn later
        // in dispatchDraw, on top.
        super.onDraw(canvas)
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)

        // Returning only after super means the image still draws when progress is hidden.
        if (!this.showProgress)
            return

        drawRectF.set(
            paddingLeft.toFloat(), paddingTop.toFloat(),
            (width - paddingRight).toFloat(), (height - paddingBottom).toFloat()
        )

        // With outline 2 and progress 8, outlineInset is 1, progressOffset is 5 and progressInset
        // is 6. The progress stroke then covers 2 to 10 px in from the padding, and the outline
        // covers 0 to 2 px.
        val outlineInset = outlinePaint.strokeWidth / 2
        val progressOffset = (outlinePaint.strokeWidth / 2) + (progressPaint.strokeWidth / 2)
        val progressInset = outlineInset + progressOffset
        // Rotation of the arc start taken from the floating spin; it is 0 while the spin is not
        // running.
        val propAngle = if (!floatingAnimator.isRunning) 0f else floatingAnimator.animatedValue as Float
        // actualProgress is a fraction of a turn, so 0.25 gives 90°. Small values are raised to
        // the tick: 0.01 (3.6°) becomes 10 when minimalTickAngle is 10.
        val sweepAngle = max(actualProgress * 360, minimalTickAngle.toFloat())

        drawRectF.inset(progressInset, progressInset)
        canvas.drawArc(drawRectF, -90f + propAngle, sweepAngle, false, progressPaint)

        if (outlinePaint.strokeWidth.toInt() != 0) {
            // Moves the rect back out to the outline's centerline (progressInset minus
            // progressOffset equals outlineInset), draws the outline, then restores the rect for
            // the remaining arc.
            drawRectF.inset(-progressOffset, -progressOffset)
            canvas.drawArc(drawRectF, 0f, 360f, false, outlinePaint)
            drawRectF.inset(progressOffset, progressOffset)
        }

        if (Color.alpha(remainingPaint.color) > 0) {
            // Covers the rest of the circle from where progress ends; for example, a sweep of 90
            // with no spin draws from 0° for 270°.
            canvas.drawArc(drawRectF, -90f + propAngle + sweepAngle, 360f - sweepAngle, false, remainingPaint)
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////// //progress animation
    ///////////////////////////////////////////////////////////////////////////

    private var actualProgress: Float = 0.3f;

    /**
     * setProgress replaces the 0..0 range before every start. Each frame writes actualProgress and
     * redraws.
     */
    private val progressAnimator = ValueAnimator.ofFloat(0.0f, 0.0f).apply {
        duration = ANIMATION_TIME
        interpolator = LinearInterpolator()
        addUpdateListener {
            actualProgress = it.animatedValue as Float
            invalidate()
        }
    }

    /**
     * Spins from 0 to 360 linearly and endlessly. Its listener only invalidates, and dispatchDraw
     * reads animatedValue on each frame.
     */
    private val floatingAnimator = ValueAnimator.ofFloat(0.0f, 360.0f).apply {
        duration = FLOATING_ANIMATION_TIME
        interpolator = LinearInterpolator()
        repeatCount = ValueAnimator.INFINITE
        addUpdateListener(ProgressAnimatorListener(this@CircularProgressButton))
    }

    /**
     * Property initializers above run first, so the paints exist before the setters below write to
     * them.
     */
    init {
        isClickable = true

        // getDimension returns pixels, and the 2 and 8 defaults are raw pixels, not dp.
        var tyArr = context.obtainStyledAttributes(
            attrs, R.styleable.CircularProgressButton
        )
        try {

            outlineColor = tyArr.getColor(
                R.styleable.CircularProgressButton_outlineColor, Color.LTGRAY
            )

            outlineWidth = tyArr.getDimension(
                R.styleable.CircularProgressButton_outlineWidth, 2.0f
            )

            progressColor = tyArr.getColor(
                R.styleable.CircularProgressButton_progressColor, Color.GREEN
            )

            progressWidth = tyArr.getDimension(
                R.styleable.CircularProgressButton_progressWidth, 8.0f
            )

            fillColor = tyArr.getColor(
                R.styleable.CircularProgressButton_fillColor, Color.TRANSPARENT
            )

            remainingColor = tyArr.getColor(
                R.styleable.CircularProgressButton_remainingColor, Color.TRANSPARENT
            )
        } finally {
            // Recycled in finally so the array is given back even if a read throws.
            tyArr.recycle()
        }

        // Clears the will-not-draw flag so the draw passes that paint the disc and ring are not
        // skipped.
        setWillNotDraw(false)
        invalidate()

        // A new button therefore shows a 108° arc (0.3 × 360) spinning once per second until
        // setProgress or floatingProgress changes it.
        actualProgress = 0.3f
        floatingProgress = true
    }

    /**
     * The drawn value either jumps to the new target or animates from wherever actualProgress is
     * now; for example, it can go from 0.4, midway through a move, to 0.8 over 200 ms.
     */
    fun setProgress(progress: Float, animated: Boolean) {
        this.progress = progress

        if (progressAnimator.isRunning) {
            // Cancelled first so the old animation writes no more frames and the new one starts
            // from the current drawn value.
            progressAnimator.cancel()
        }

        if (animated) {
            progressAnimator.setFloatValues(actualProgress, progress)
            progressAnimator.start()
        } else {
            actualProgress = progress
            invalidate()
        }
    }
}
