/*
 * Runs a press-and-hold voice recording overlay whose visible state is driven by a Mode state
 * machine. show() enters STARTING, and a delayed task promotes the panel to HOLD after
 * START_HOLD_THRESHOLD. From HOLD, dragging up locks the recording, dragging sideways dismisses it
 * and releasing sends it; a release before the threshold shows a hint that dismisses itself later.
 * configure() redraws the views only when the mode differs from the last applied one, so every
 * mode change must be followed by a call to it. All delayed work goes through uiHandler, and all
 * view animations pass through animateTogether, which ends the previous AnimatorSet before
 * starting the next.
 */
package com.pelmebex.talker.main.details.chat.media

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout

import androidx.core.content.ContextCompat

import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ViewVoiceRecordPanelBinding

import ellevio.singletons.Clock
import ellevio.singletons.Metrica
import ellevio.ui.elements.AnimatorListener
import ellevio.utils.dpToPx
import ellevio.utils.setOnClickOnceListener
import ellevio.utils.uiHandler

/**
 * Dead zone in pixels, subtracted from both drag axes before any movement counts.
 */
private val LOCK_THRESHOLD = dpToPx(10)
/**
 * Vertical drag the finger must pass before the lock body starts moving; shouldLock repeats the
 * same arithmetic.
 */
private val BAIL_THRESHOLD = dpToPx(50)
/**
 * Largest upward shift of the lock arrow, reached when the drag equals maxDrag.
 */
private val LOCK_ARROW_MOVE = dpToPx(8)
/**
 * Horizontal drag beyond which shouldDismiss fires; it is also the divisor for fading the swipe
 * hint.
 */
private val DISMISS_SWIPE_WIDTH = dpToPx(120).toFloat()

// FIXME Screen rotation
// FIXME Dismiss on app pause (turn off screen, phone calls, etc.)
class VoiceRecordPanel @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    // onVoiceRecordStart fires only after the hold passes the threshold. At most one of dismiss or
    // send fires per show(), because animateToDismiss returns early once isActive is false.
    interface Listener {
        fun onVoiceRecordStart()
        fun onVoiceRecordDismiss()
        fun onVoiceRecordSend()
    }

    // STARTING is the press before the threshold, HINT follows an early release, HOLD records with
    // the finger down, LOCKED follows an upward drag and STOPPED follows stop().
    enum class Mode { STARTING, HOLD, LOCKED, STOPPED, HINT }

    var listener: Listener? = null
    // Set by show() and cleared by animateToDismiss; configure() does nothing while it is false.
    var isActive = false
        private set

    private var mode: Mode = Mode.HOLD
    // The mode most recently applied by configure(); show() resets it to null so the next
    // configure() redraws everything.
    private var configuredMode: Mode? = null
    // While true, no new touch origin is captured and HOLD drags are ignored; show() and
    // holdStartTask clear it.
    private var ignoreTouches = false

    // Touch coordinates
    private var touchPoint: PointF? = null
    // The single AnimatorSet in flight, kept so the next animation can end it first.
    private var cancellableAnimation: Animator? = null

    private var _fragmentView: ViewVoiceRecordPanelBinding? =
        ViewVoiceRecordPanelBinding.bind(inflate(context, R.layout.view_voice_record_panel, this))

    private val frameHeight = fragmentView.frameView.layoutParams?.height ?: 0
    private val popoverMinHeight = fragmentView.popoverView.minimumHeight
    private val popoverMaxHeight = fragmentView.popoverView.layoutParams?.height ?: 0

    // Gap between the bail's and the body's top margins in the layout, which is how far the lock
    // body travels to close.
    private val bailMoveDelta =
        (fragmentView.lockBail.layoutParams as? MarginLayoutParams)?.topMargin.orZero() -
        (fragmentView.lockBody.layoutParams as? MarginLayoutParams)?.topMargin.orZero()
    // Resting arrow margin, captured before any animation moves it, so animatePopover and
    // animateAppear can offset from it.
    private val lockArrowTop =
        (fragmentView.lockArrowView.layoutParams as? MarginLayoutParams)?.topMargin.orZero()

    // configure() changes nothing here because isActive starts false, so the layout's own
    // visibilities stay until show() runs.
    init {
        configure()

        fragmentView.stopButton.setOnClickListener {
            animateToDismiss(send = false)
        }
        fragmentView.cancelButton.setOnClickOnceListener {
            animateToDismiss(send = false)
        }
        fragmentView.sendButton.setOnClickOnceListener {
            animateToDismiss(send = true)
        }
    }

    // Missing layout params, or params that are not MarginLayoutParams, count as a zero margin.
    private fun Int?.orZero(): Int = this ?: 0

    // TODO Cancel when leaving chat (screen rotate, view pause, view destroy, etc.)
    fun show() {
        // Removes tasks still pending from a previous activation so they cannot act on this one.
        uiHandler.removeCallbacks(hintDismissTask)
        uiHandler.removeCallbacks(holdStartTask)
        configuredMode = null
        isActive = true
        mode = Mode.STARTING
        ignoreTouches = false
        // Reset again in holdStartTask, so the shown duration counts from when HOLD begins rather
        // than from the press.
        startTime = System.currentTimeMillis()
        configure()
        visibility = View.VISIBLE

        // If the finger lifts within this delay, mode becomes HINT and the task finds nothing to
        // do.
        uiHandler.postDelayed(holdStartTask, START_HOLD_THRESHOLD)
    }

    // Acts only if no release moved the mode on to HINT in the meantime.
    private val holdStartTask = Runnable {
        if (mode == Mode.STARTING) {
            mode = Mode.HOLD
            ignoreTouches = false

            startTime = System.currentTimeMillis()
            // Clears a frozen value from an earlier stop() so the ticker shows live time; the
            // ticker itself starts from setStartTime or onAttachedToWindow.
            stoppedDuration = null

            animateAppear()
            configure()
            // Removes the accent tint a previous LOCKED session left on the lock icons.
            configureUnlocked()
            listener?.onVoiceRecordStart()
        }
    }

    override fun setLayoutParams(params: ViewGroup.LayoutParams?) {
        println("### #setLayoutParams.height ${params?.height}")
        if (params == null || params.height != 378 && params.height != 0) {
            println("### #setLayoutParams.height wtf")
        }
        return super.setLayoutParams(params)
    }

    private var startTime: Long = System.currentTimeMillis()
    private var stoppedDuration: Long? = null

    // Aligns the timer with an externally known start time and restarts the ticker immediately.
    fun setStartTime(ts: Long = System.currentTimeMillis()) {
        startTime = ts
        runDurationUpdate()
    }

    // Collapses the popover first and enters STOPPED only when that animation ends; a given
    // duration overrides the measured one.
    fun stop(duration: Long? = null) {
        fun completion() {
            // Guards against repeated stop() calls redoing the completion.
            if (mode == Mode.STOPPED) return

            mode = Mode.STOPPED
            // With no duration given, startTime 10000 and now 14500 freeze the shown time at 4500
            // ms.
            stoppedDuration = duration ?: (System.currentTimeMillis() - startTime)
            configure()
            // Needed because runDurationUpdate returns early in STOPPED and would not draw the
            // final value.
            updateDurationText(stoppedDuration ?: 0L)
        }

        animatePopoverDisappear {
            completion()
        }
    }

    // Public cancel path; reports onVoiceRecordDismiss, never send.
    fun dismiss() {
        animateToDismiss(send = false)
    }

    private val updateDurationTask = Runnable { runDurationUpdate() }

    // Posted 1000 ms after the hint appears, so the hint closes itself.
    private val hintDismissTask = Runnable { animateToDismiss(false) }

    // Resumes the ticker when reattached; onDetachedFromWindow removes it so no ticks are posted
    // for a detached view.
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (isActive) runDurationUpdate()
    }

    override fun onDetachedFromWindow() {
        uiHandler.removeCallbacks(updateDurationTask)
        super.onDetachedFromWindow()
    }

    // Removing the pending tick first keeps repeated calls from stacking two loops; the loop
    // reposts every 100 ms until STOPPED, detach or dismissal.
    private fun runDurationUpdate() {
        uiHandler.removeCallbacks(updateDurationTask)

        if (mode == Mode.STOPPED) return

        val duration = stoppedDuration ?: (System.currentTimeMillis() - startTime)
        updateDurationText(duration)

        uiHandler.postDelayed(updateDurationTask, 100)
    }

    private fun updateDurationText(duration: Long) {
        fragmentView.durationView.text = Clock.formatDurationMinutes(duration)
    }

    // Hidden views use GONE, so they take no layout space.
    private fun visibleIn(vararg modes: Mode): Int {
        return if (modes.contains(mode)) View.VISIBLE else View.GONE
    }

    // Skipped while inactive or when the mode is already applied, so calling it on every event is
    // cheap.
    private fun configure() {
        if (configuredMode != mode && isActive) {
            configuredMode = mode

            with(fragmentView) {
                swipeToDismissView.visibility = visibleIn(Mode.HOLD)
                stopButton.visibility = visibleIn(Mode.HOLD)
                popoverView.visibility = visibleIn(Mode.HOLD)
                popoverView.visibility = visibleIn(Mode.HOLD, Mode.LOCKED)
                sendButton.visibility = visibleIn(Mode.LOCKED, Mode.STOPPED)
                cancelButton.visibility = visibleIn(Mode.LOCKED, Mode.STOPPED)
                panelView.visibility = visibleIn(Mode.HOLD, Mode.LOCKED, Mode.STOPPED)
                micIcon.visibility = visibleIn(Mode.HOLD, Mode.LOCKED, Mode.STOPPED)
                durationView.visibility = visibleIn(Mode.HOLD, Mode.LOCKED, Mode.STOPPED)

                if (panelView.visibility == View.VISIBLE) {
                    panelView.requestFocus()
                }
                hintView.visibility = visibleIn(Mode.HINT)
            }

            // STOPPED shows a steady mic icon and white text on gray; every other mode shows a red
            // icon blinking through a reversing 700 ms fade that repeats forever.
            if (mode == Mode.STOPPED) {
                with(fragmentView) {
                    micIcon.setImageResource(R.drawable.icon_recording_mic)
                    micIcon.clearAnimation()
                    micIcon.alpha = 1f
                    durationView.setBackgroundResource(R.drawable.btn_gray_normal)
                    durationView.setTextColor(Color.WHITE)
                }
            } else {
                with(fragmentView) {
                    micIcon.setImageResource(R.drawable.icon_recording_mic_red)
                    micIcon.startAnimation(AlphaAnimation(1f, 0f).apply {
                        duration = 700
                        interpolator = AccelerateInterpolator()
                        repeatCount = Animation.INFINITE
                        repeatMode = Animation.REVERSE
                    })
                    durationView.background = null
                    durationView.setTextColor(0xFF969696.toInt())
                }
            }
        }
    }

    // Sets ignoreTouches so no further drag handling happens. It then animates from the current
    // drag to drag plus maxDrag; animatePopover clamps at maxDrag, so the popover ends at minimum
    // height. For example, with max 200 and min 80, a drag of 100 animates 100→220, and everything
    // from 120 upward looks the same.
    private fun configureLocked(dragAmount: Int) {
        mode = Mode.LOCKED
        ignoreTouches = true
        configure()
        val lockColor = ContextCompat.getColorStateList(context, R.color.accent)
        fragmentView.lockBail.imageTintList = lockColor
        fragmentView.lockBody.imageTintList = lockColor
        val from = dragAmount
        val to = dragAmount + popoverMaxHeight - popoverMinHeight
        animateTogether(ValueAnimator.ofInt(from, to).apply {
            duration = ANIMATION_DURATION
            interpolator = LinearInterpolator()
            addUpdateListener {
                animatePopover(it.animatedValue as Int)
            }
        })
        Metrica.reportEvent(Metrica.Events.VOICE_RECORD_LOCK)
    }

    private fun configureUnlocked() {
        fragmentView.lockBail.imageTintList = null
        fragmentView.lockBody.imageTintList = null
    }

    // Clamps the drag to 0..maxDrag and sets the popover height to max minus drag. The arrow fades
    // out by two thirds of maxDrag, since 1 − 1.5 × 2/3 = 0.
    private fun animatePopover(dragAmount: Int) {
        val maxDrag = popoverMaxHeight - popoverMinHeight
        val limitDrag = dragAmount.coerceAtLeast(0).coerceAtMost(maxDrag)

        fragmentView.popoverView.apply {
            layoutParams?.apply {
                height = popoverMaxHeight - limitDrag
                layoutParams = this
            }
        }

        fragmentView.lockArrowView.apply {
            alpha = 1 - limitDrag * 1.5f / maxDrag
        }

        // The lock body moves up by a third of the drag beyond BAIL_THRESHOLD, capped at
        // bailMoveDelta. For example, with a threshold of 150 px and limitDrag 210, it moves 20
        // px, and at full travel it reaches its layout margin.
        val drawDrag = (limitDrag - BAIL_THRESHOLD).coerceAtLeast(0) / 3
        fragmentView.lockBody.apply {
            val value = bailMoveDelta.coerceAtMost(drawDrag)
            val top = (fragmentView.lockBail.layoutParams as? MarginLayoutParams)?.topMargin.orZero() - value
            (layoutParams as? MarginLayoutParams)?.apply {
                topMargin = top
                layoutParams = this
            }
        }

        fragmentView.lockArrowView.apply {
            // Integer math: with LOCK_ARROW_MOVE 24, limitDrag 60 and maxDrag 120, the arrow rises
            // 12 px.
            val drawnValue = LOCK_ARROW_MOVE.coerceAtMost(LOCK_ARROW_MOVE * limitDrag / maxDrag)
            (layoutParams as? MarginLayoutParams)?.apply {
                topMargin = lockArrowTop - drawnValue
                layoutParams = this
            }
        }
    }

    // The hint slides by a third of the drag and fades linearly. The caller passes hDrag/2, so
    // when dismissal triggers at hDrag > DISMISS_SWIPE_WIDTH the hint is still about half opaque.
    private fun animateSwipeToDismiss(dragAmount: Int) {
        fragmentView.swipeToDismissView.apply {
            (layoutParams as? MarginLayoutParams)?.apply {
                marginEnd = dragAmount / 3
                layoutParams = this
            }
        }

        fragmentView.swipeToDismissView.apply {
            alpha = 1 - dragAmount / DISMISS_SWIPE_WIDTH
        }
    }

    // end() snaps the previous set to its final values and runs its end listeners, such as a
    // pending completion, before the new set starts.
    private fun animateTogether(vararg animators: Animator) {
        cancellableAnimation?.end()
        cancellableAnimation = AnimatorSet().apply {
            playTogether(*animators)
            start()
        }
    }

    // Resets state left from the last session: popover height set to its width, lock body on the
    // bail, arrow at rest and transparent, swipe hint unshifted. It then grows the popover to full
    // height, and animatePopover(0) at the end restores the resting drag visuals, including arrow
    // opacity.
    private fun animateAppear() {
        val height = fragmentView.popoverView.layoutParams?.width ?: 0
        fragmentView.popoverView.apply {
            layoutParams?.apply {
                this.height = height
                layoutParams = this
            }
        }

        val lockTopY =
            fragmentView.lockBail.layoutParams.let { (it as? MarginLayoutParams)?.topMargin }.orZero()
        fragmentView.lockBody.apply {
            (layoutParams as? MarginLayoutParams)?.apply {
                topMargin = lockTopY
                layoutParams = this
            }
        }

        fragmentView.lockArrowView.apply {
            (layoutParams as? MarginLayoutParams)?.apply {
                topMargin = lockArrowTop
                layoutParams = this
            }
        }
        fragmentView.lockArrowView.alpha = 0f

        fragmentView.swipeToDismissView.apply {
            (layoutParams as? MarginLayoutParams)?.apply {
                marginEnd = 0
                layoutParams = this
            }
        }

        animateTogether(
            ValueAnimator.ofInt(fragmentView.popoverView.layoutParams?.height ?: 0, popoverMaxHeight)
                .apply {
                    duration = ANIMATION_DURATION
                    interpolator = LinearInterpolator()
                    addUpdateListener {
                        fragmentView.popoverView.apply {
                            layoutParams?.apply {
                                this.height = it.animatedValue as Int
                                layoutParams = this
                            }
                        }
                    }

                    addListener(object : AnimatorListener() {
                        override fun onAnimationEnd(animation: Animator) {
                            animatePopover(0)
                        }
                    })
                }
        )
    }

    // Blocks touches and hides the arrow, then shrinks the popover height back to its width before
    // calling completion.
    private fun animatePopoverDisappear(
        completion: () -> Unit,
    ) {
        ignoreTouches = true
        fragmentView.lockArrowView.alpha = 0f
        val height = fragmentView.popoverView.layoutParams?.height ?: 0
        animateTogether(
            ValueAnimator.ofInt(height, fragmentView.popoverView.layoutParams?.width ?: 0)
                .apply {
                    duration = ANIMATION_DURATION
                    interpolator = LinearInterpolator()
                    addUpdateListener {
                        fragmentView.popoverView.apply {
                            layoutParams?.apply {
                                this.height = it.animatedValue as Int
                                layoutParams = this
                            }
                        }
                    }

                    addListener(object : AnimatorListener() {
                        override fun onAnimationEnd(animation: Animator) {
                            completion.invoke()
                        }
                    })
                }
        )
    }

    // The listener hears the result before the exit animation runs. The completion clears
    // touchPoint so the next press records a fresh origin, and uses INVISIBLE, which keeps the
    // panel's layout space.
    private fun animateToDismiss(send: Boolean) {
        if (!isActive) return
        ignoreTouches = true
        isActive = false
        uiHandler.removeCallbacks(updateDurationTask)
        if (send) listener?.onVoiceRecordSend() else listener?.onVoiceRecordDismiss()
        val completion = {
            touchPoint = null
            visibility = View.INVISIBLE
        }

        // Only HOLD and LOCKED have an expanded popover to collapse; stop() already collapsed it
        // for STOPPED.
        when (mode) {
            Mode.HOLD, Mode.LOCKED -> {
                animatePopoverDisappear(completion)
            }
            Mode.STARTING, Mode.STOPPED, Mode.HINT -> {
                completion.invoke()
            }
        }
    }

    // True once the lock body would reach full travel. With bailMoveDelta 30, limitDrag must reach
    // BAIL_THRESHOLD + 90, so locking is reachable only when maxDrag is at least BAIL_THRESHOLD +
    // 3 × bailMoveDelta.
    private fun shouldLock(dragAmount: Int): Boolean {
        val maxDrag = popoverMaxHeight - popoverMinHeight
        val limitDrag = dragAmount.coerceAtLeast(0).coerceAtMost(maxDrag)
        val drawDrag = (limitDrag - BAIL_THRESHOLD).coerceAtLeast(0) / 3
        val value = bailMoveDelta.coerceAtMost(drawDrag)
        return value >= bailMoveDelta
    }

    // Strictly greater, so a drag exactly at the width does not dismiss.
    private fun shouldDismiss(dragAmount: Int) = dragAmount > DISMISS_SWIPE_WIDTH

    // The origin is stored in raw screen coordinates on the first event seen while touches are
    // accepted. STARTING, HOLD and LOCKED always consume the event; STOPPED and HINT consume it
    // only while ignoreTouches is set.
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (touchPoint == null && !ignoreTouches) {
            touchPoint = PointF(ev.rawX, ev.rawY)
        }
        return when (mode) {
            Mode.STARTING -> {
                handleTouchInStarting(ev)
            }
            Mode.HOLD -> {
                handleTouchInHold(ev)
            }
            Mode.LOCKED -> {
                true
            }
            Mode.STOPPED, Mode.HINT -> {
                ignoreTouches
            }
        }
    }

    // Lifting before the threshold switches to the hint. Returning true keeps this view receiving
    // the rest of the gesture.
    private fun handleTouchInStarting(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                mode = Mode.HINT
                configure()
                uiHandler.postDelayed(hintDismissTask, 1000)
            }
        }
        return true
    }

    // Drags are positive when the finger moves left or up from the origin. For example, with
    // origin (500, 900), a current point of (470, 700) and a 30 px threshold, hDrag is 0 and vDrag
    // is 170.
    private fun handleTouchInHold(ev: MotionEvent): Boolean {
        if (ignoreTouches) {
            return true
        }
        return when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                val dragX = ((touchPoint?.x ?: 0f) - ev.rawX).toInt()
                val dragY = ((touchPoint?.y ?: 0f) - ev.rawY).toInt()
                val hDrag = (dragX - LOCK_THRESHOLD).coerceAtLeast(0)
                val vDrag = (dragY - LOCK_THRESHOLD).coerceAtLeast(0)

                animatePopover(vDrag)
                animateSwipeToDismiss(hDrag / 2)

                // Both checks run on the same move; locking sets ignoreTouches but does not stop
                // the dismiss check below it on this event.
                if (shouldLock(vDrag)) configureLocked(vDrag)
                if (shouldDismiss(hDrag)) animateToDismiss(false)
                true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Releasing while still holding, with no lock, sends the recording.
                animateToDismiss(send = true)
                true
            }
            else -> true
        }
    }

    private val fragmentView: ViewVoiceRecordPanelBinding
        get() = _fragmentView!!

    companion object {
        private val START_HOLD_THRESHOLD = 200L // Milliseconds for hint to counter accidental clicks
        private val BLINK_DURATION = 700L // Milliseconds for red dot
        private val HINT_DURATION = 1000L // Milliseconds for hint
        /**
         * Shared by the appear, lock and disappear animations.
         */
        private val ANIMATION_DURATION = 200L // Milliseconds
        private const val DURATION_STOPPED_COLOR = Color.WHITE
        private val DURATION_ACTIVE_COLOR = 0xFF969696.toInt()
    }
}
