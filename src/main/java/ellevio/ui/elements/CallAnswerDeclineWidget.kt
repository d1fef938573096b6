/*
 * Draws an incoming-call control: an answer button at the left edge and a decline button at the
 * right, each dragged toward the middle, or in decline-only mode a single generated end-call
 * button in the center. Touch handling in onTouchEvent records which button is held in
 * draggingDrawable and its center in dragTouchX. onDraw reads these to move the held button and
 * fade the other one. A release past actionThreshold calls the listener. Answering or dragging to
 * decline sets lockedWithLastUserAction, which blocks further touches until the caller clears it.
 */
package ellevio.ui.elements

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.core.content.ContextCompat

import com.pelmebex.talker.R

import ellevio.utils.dpToPx
import ellevio.utils.limit
import ellevio.utils.limitMax
import ellevio.utils.limitMin

/**
 * Each button drawable keeps bounds starting at 0,0 and sized to its intrinsic size, and
 * positioning is done only by canvas translation in drawCentered.
 */
class CallAnswerDeclineWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    var answerDrawable: Drawable
    var answerArrowDrawable: Drawable
    var declineDrawable: Drawable
    var declineArrowDrawable: Drawable
    /**
     * The button is created on first read and cached. Its color is fixed by isEnabled at that
     * moment, so setEnabled clears the cache to have it rebuilt.
     */
    var callEndDrawable: Drawable? = null
        get() {
            if (field == null) {
                field = generateButtonDrawable(
                    if (isEnabled) callEndNormal else callEndDisabled,
                    R.drawable.call_icon_end_call
                )
            }
            return field
        }
    var callEndNormal: Int
    var callEndDisabled: Int
    var spacing: Int
    var actionThreshold: Int
    var dragThreshold: Int
    var arrowPadding: Int

    /**
     * Setting the same value does nothing. Unlocking also drops the held button so it snaps back
     * to rest. postInvalidate lets callers change this from any thread.
     */
    var lockedWithLastUserAction = false
        set(locked) {
            if (field == locked) return
            field = locked
            if (!locked) draggingDrawable = null
            postInvalidate()
        }

    private var draggingDrawable: Drawable? = null
    /**
     * This is the held button's center x, not the raw finger x, because dragTouchCorrection is
     * subtracted from each touch x.
     */
    private var dragTouchX = 0
    /**
     * Offset between the finger and the button center at touch-down, so the button does not jump
     * under the finger when a drag starts.
     */
    private var dragTouchCorrection = 0

    /**
     * Only triggers a redraw here; onMeasure also branches on this flag, so the size follows on
     * the next measure pass.
     */
    var declineOnlyMode: Boolean = false
        set(value) {
            field = value
            invalidate()
        }

    var listener: Listener? = null

    init {
        // The answer and decline buttons are mutated because their alpha is rewritten on every
        // draw, and a mutated drawable keeps that state apart from other users of the same
        // resource.
        answerDrawable = configure(ContextCompat.getDrawable(context, R.drawable.button_answer), true)
        answerArrowDrawable = configure(ContextCompat.getDrawable(context, R.drawable.icon_arrow_right))
        declineDrawable = configure(ContextCompat.getDrawable(context, R.drawable.button_decline), true)
        declineArrowDrawable = configure(ContextCompat.getDrawable(context, R.drawable.icon_arrow_left))

        callEndNormal = ContextCompat.getColor(context, R.color.callui_end_button_normal)
        callEndDisabled = ContextCompat.getColor(context, R.color.callui_end_button_disabled)

        spacing = context.dpToPx(120.0F).toInt()
        actionThreshold = context.dpToPx(50.0F).toInt()
        dragThreshold = context.dpToPx(6.0F).toInt()
        arrowPadding = context.dpToPx(8.0F).toInt()

        // Makes sure onDraw is called for this view.
        setWillNotDraw(false)
    }

    private fun getAnswerCenterX(): Int = answerDrawable.getIntrinsicWidth() / 2

    /**
     * With a 400px view and an 80px decline drawable, the two-button center is 400 - 40 = 360. In
     * decline-only mode it is 200.
     */
    private fun getDeclineCenterX(): Int =
        if (declineOnlyMode) measuredWidth / 2
        else measuredWidth - declineDrawable.getIntrinsicWidth() / 2

    /**
     * The drawable must be non-null, because the !! throws otherwise. An intrinsic size of -1
     * means the drawable has none, and its bounds are then left unchanged.
     */
    private fun configure(drawable: Drawable?, mutate: Boolean = false): Drawable {
        val drawableWidth = drawable!!.getIntrinsicWidth()
        val drawableHeight = drawable.getIntrinsicHeight()

        if (drawableWidth != -1 && drawableHeight != -1) {
            drawable.setBounds(0, 0, drawableWidth, drawableHeight)
        }

        return if (mutate) drawable.mutate() else drawable
    }

    /**
     * Paints a filled circle with a drop shadow into a square bitmap, with the icon centered on
     * top. At density 2 the circle is 144px and gets 8px of margin per side for the shadow, giving
     * a 160px bitmap. The shadow has a 4px blur and sits 16/3 ≈ 5.3px lower.
     */
    private fun generateButtonDrawable(buttonColor: Int, icon: Int): Drawable {
        val circleSize = context.dpToPx(72.0F).toInt()
        val shadowSize = context.dpToPx(2.0F)
        val shadowTrimming = context.dpToPx(4.0F).toInt()

        val paint = Paint()
        paint.isAntiAlias = true
        paint.color = buttonColor
        // Black shadow at 25% opacity
        paint.setShadowLayer(shadowSize, 0.0F, (shadowTrimming * 2).toFloat() / 3.0F, 0x40000000)

        val size = circleSize + shadowTrimming * 2
        val drawable = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        drawable.eraseColor(Color.TRANSPARENT)

        val canvas = Canvas(drawable)
        val circleHalfSize = circleSize.toFloat() / 2.0F
        val centerX = size.toFloat() / 2.0F
        val centerY = size.toFloat() / 2.0F
        canvas.drawCircle(centerX, centerY, circleHalfSize, paint)

        val iconDrawable = ContextCompat.getDrawable(context, icon)
        val icon = if (iconDrawable != null) configure(iconDrawable) else null
        if (icon != null) {
            val iconCenter = size / 2
            drawCentered(icon, canvas, iconCenter, iconCenter)
        }

        // Resources are skipped in the layout editor preview.
        val resources = if (isInEditMode) null else context.resources
        val bitmapDrawable = BitmapDrawable(resources, drawable)
        bitmapDrawable.setBounds(0, 0, bitmapDrawable.intrinsicWidth, bitmapDrawable.intrinsicHeight)

        return bitmapDrawable
    }

    /**
     * Returns early when the state is unchanged. Otherwise it dims the whole view to 35% and
     * discards the cached end-call bitmap so its color matches the new state.
     */
    override fun setEnabled(enabled: Boolean) {
        if (enabled == isEnabled) return
        super.setEnabled(enabled)
        if (enabled) alpha = 1.0F else alpha = 0.35F
        callEndDrawable = null
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        var desiredWidth = 0
        var desiredHeight = 0

        if (declineOnlyMode) {
            desiredWidth = callEndDrawable?.intrinsicWidth ?: 0
            desiredHeight = callEndDrawable?.intrinsicHeight ?: 0
        } else {
            // Both buttons side by side with spacing between them, for example 80 + 240 + 80 =
            // 400px at density 2.
            desiredWidth = answerDrawable.getIntrinsicWidth() + spacing + declineDrawable.getIntrinsicWidth()
            desiredHeight = Math.max(answerDrawable.getIntrinsicHeight(), declineDrawable.getIntrinsicHeight())
        }

        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        // AT_MOST caps the desired size, EXACTLY takes the spec size
        val width = if (if (widthMode != MeasureSpec.AT_MOST) widthMode == MeasureSpec.EXACTLY else desiredWidth > widthSize) widthSize else desiredWidth
        // With a desired width of 400: UNSPECIFIED gives 400, AT_MOST 300 gives 300, AT_MOST 500
        // gives 400, and EXACTLY 350 gives 350.
        val height = if (if (heightMode != MeasureSpec.AT_MOST) heightMode == MeasureSpec.EXACTLY else desiredHeight > heightSize) heightSize else desiredHeight

        setMeasuredDimension(width, height)
    }

    /**
     * Moves the canvas so the drawable's 0,0 bounds end up centered on x,y. save and restore keep
     * the translation from affecting later draws.
     */
    private fun drawCentered(drawable: Drawable, canvas: Canvas, x: Int, y: Int) {
        val width = drawable.getIntrinsicWidth()
        val height = drawable.getIntrinsicHeight()
        canvas.save()
        canvas.translate((x - width / 2).toFloat(), (y - height / 2).toFloat())
        drawable.draw(canvas)
        canvas.restore()
    }

    /**
     * When dissolving, alpha falls linearly with the distance from baseX and reaches zero at
     * actionThreshold. With a threshold of 100px and an offset of 40px, the ratio is 0.6, so 255
     * becomes 153. When not dissolving, amp is returned unchanged.
     */
    private fun alphaByDragOffset(dissolving: Boolean, baseX: Int, dragX: Int, amp: Float): Float {
        val offset = Math.abs(dragX - baseX).toFloat()
        val ratio = if (dissolving) 1.0F - Math.min(offset / actionThreshold, 1.0F) else 1.0F
        return amp * ratio
    }

    private fun drawDeclineOnly(canvas: Canvas) {
        val centerY = measuredHeight / 2
        callEndDrawable?.let { drawCentered(it, canvas, getDeclineCenterX(), centerY) }
    }

    private fun drawAnswerDecline(canvas: Canvas) {
        val width = measuredWidth
        val centerY = measuredHeight / 2
        val answerCenterX = getAnswerCenterX()
        val declineCenterX = getDeclineCenterX()

        // Arrows are hidden once the dragged button has moved past the drag threshold
        val dragDecisionAnswer = when {
            // The answer button counts as moved once it is more than dragThreshold right of rest,
            // and the decline button once it is more than dragThreshold left of rest.
            draggingDrawable == answerDrawable -> dragTouchX - answerCenterX > dragThreshold
            draggingDrawable == declineDrawable -> declineCenterX - dragTouchX > dragThreshold
            else -> false
        }

        // The held answer button follows dragTouchX, bounded through limit by its rest center and
        // the middle of the view.
        val answerX =
            if (answerDrawable == draggingDrawable) dragTouchX.limit(answerCenterX, width / 2)
            else answerCenterX
        // The answer button fades only while the decline button is held, by how far that button
        // has moved from its rest center. With nothing held, alpha is set back to 255 on every
        // draw.
        answerDrawable.setAlpha(
            alphaByDragOffset(
                draggingDrawable != null && answerDrawable != draggingDrawable,
                declineCenterX,
                dragTouchX.limitMax(declineCenterX),
                255.0F
            ).toInt()
        )
        drawCentered(answerDrawable, canvas, answerX, centerY)

        // Both arrows disappear once either button passes dragThreshold. The arrow is centered
        // arrowPadding past the button's right edge.
        if (!dragDecisionAnswer) {
            drawCentered(
                answerArrowDrawable,
                canvas,
                answerX + answerDrawable.intrinsicWidth / 2 + arrowPadding,
                centerY
            )
        }

        // The held decline button is bounded through limit by the middle of the view and its rest
        // center, mirroring the answer button.
        val declineX =
            if (declineDrawable == draggingDrawable) dragTouchX.limit(width / 2, declineCenterX)
            else declineCenterX
        declineDrawable.setAlpha(
            alphaByDragOffset(
                draggingDrawable != null && declineDrawable != draggingDrawable,
                answerCenterX,
                dragTouchX.limitMin(answerCenterX),
                255.0F
            ).toInt()
        )
        drawCentered(declineDrawable, canvas, declineX, centerY)

        if (!dragDecisionAnswer) {
            drawCentered(
                declineArrowDrawable,
                canvas,
                declineX - declineDrawable.intrinsicWidth / 2 - arrowPadding,
                centerY
            )
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (declineOnlyMode) {
            drawDeclineOnly(canvas)
            return
        }
        drawAnswerDecline(canvas)
    }

    /**
     * x here is a button center. In two-button mode dragTouchX is passed, so the button must
     * travel more than actionThreshold right of rest.
     */
    private fun inAnswerArea(x: Int): Boolean = x - getAnswerCenterX() > actionThreshold

    /**
     * In decline-only mode, any x within one decline width of the center on either side counts.
     * Otherwise the button must be more than actionThreshold left of rest.
     */
    private fun inDeclineArea(x: Int): Boolean =
        if (declineOnlyMode) Math.abs(getDeclineCenterX() - x) < declineDrawable.intrinsicWidth
        else getDeclineCenterX() - x > actionThreshold

    /**
     * Always returns true, so the view keeps receiving the whole gesture even when the touch-down
     * missed both buttons.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x.toInt()

        when (event.action) {
            // A touch-down is ignored while locked or disabled.
            MotionEvent.ACTION_DOWN -> {
                if (!lockedWithLastUserAction && isEnabled) {
                    if (declineOnlyMode) {
                        if (inDeclineArea(x)) {
                            draggingDrawable = declineDrawable
                            dragTouchCorrection = x - getDeclineCenterX()
                        }
                    } else {
                        // Hit areas are one button width from each edge. If they overlap, the
                        // answer button wins because it is checked first.
                        val answerLeft = x in 0..answerDrawable.intrinsicWidth
                        val declineRight = measuredWidth - declineDrawable.intrinsicWidth <= x && x <= width

                        when {
                            answerLeft -> {
                                draggingDrawable = answerDrawable
                                dragTouchCorrection = x - getAnswerCenterX()
                                dragTouchX = x - dragTouchCorrection
                            }
                            declineRight -> {
                                draggingDrawable = declineDrawable
                                dragTouchCorrection = x - getDeclineCenterX()
                                dragTouchX = x - dragTouchCorrection
                            }
                            else -> draggingDrawable = null
                        }
                    }
                    invalidate()
                }
            }
            // Answering or declining by drag locks the widget. Any other release drops the held
            // button, which the next draw returns to rest at full opacity.
            MotionEvent.ACTION_UP -> {
                if (!lockedWithLastUserAction && draggingDrawable != null) {
                    postInvalidate()
                    dragTouchX = x - dragTouchCorrection

                    when {
                        // In decline-only mode the raw finger x is tested, so a tap released on
                        // the button declines, and the lock stays cleared.
                        declineOnlyMode && inDeclineArea(x) -> {
                            listener?.onDeclined()
                            lockedWithLastUserAction = false
                        }
                        draggingDrawable == answerDrawable && inAnswerArea(dragTouchX) -> {
                            listener?.onAnswered()
                            lockedWithLastUserAction = true
                        }
                        !declineOnlyMode && draggingDrawable == declineDrawable && inDeclineArea(dragTouchX) -> {
                            listener?.onDeclined()
                            lockedWithLastUserAction = true
                        }
                        else -> draggingDrawable = null
                    }
                }
            }
            // Move events update the position only while a button is held and the widget is
            // unlocked.
            MotionEvent.ACTION_MOVE -> {
                if (!lockedWithLastUserAction && draggingDrawable != null) {
                    dragTouchX = x - dragTouchCorrection
                    invalidate()
                }
            }
            // Cancel drops the held button whether or not the widget is locked.
            MotionEvent.ACTION_CANCEL -> {
                draggingDrawable = null
                invalidate()
            }
        }

        return true
    }

    /**
     * Both callbacks are called from onTouchEvent on a touch release.
     */
    interface Listener {
        fun onDeclined()
        fun onAnswered()
    }
}
