/*
 * Adds pinch zoom and one-finger panning to an assigned TextureViewRenderer by editing its
 * transform matrix from a touch listener on this card. Each event reaches a ScaleGestureDetector
 * first, and a pinch switches the mode to ZOOM, which stops panning until the next ACTION_DOWN.
 * Zooming and panning both clamp against the child's minScale and this view's measured size, then
 * write the matrix back and invalidate the child.
 */
package ellevio.ui.elements

import android.content.Context
import android.graphics.Matrix
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import androidx.cardview.widget.CardView
import ellevio.utils.limit

/**
 * Adds multi-touch zooming and panning to its zoomable child.
 */
class ZoomableCardView @JvmOverloads constructor(context : Context, attrs : AttributeSet? = null, defStyleAttr : Int = 0) : CardView(context,
                                                                                                                                     attrs,
                                                                                                                                     defStyleAttr) {

    /**
     * Assigning a child installs the zoom touch listener; assigning null removes it, so the card
     * then handles touches normally.
     */
    var zoomableChild : TextureViewRenderer? = null
        set(value : TextureViewRenderer?) {

            field = value
            applyZoomListener()
        }

    private var context           = context
    var maxScale                  = 10.0F
        private set
    private var viewportWidth     = -1
    private var viewportHeight    = -1
    private val zoomTouchListener = object : View.OnTouchListener {

        override fun onTouch(v : View, event : MotionEvent) : Boolean {

            // Without a child the event is left unconsumed; otherwise the listener returns true,
            // so it keeps receiving the rest of the gesture.
            val child = zoomableChild ?: return false
            // The detector sees every event before the switch, so a starting pinch sets ZOOM and
            // the moves that follow no longer pan.
            scaleDetector.onTouchEvent(event)
            when(event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {

                    prevTouch.set(event.x, event.y)
                    startTouch.set(prevTouch)
                    mode = DRAG
                }
                MotionEvent.ACTION_MOVE -> if(mode == DRAG) {

                    // Pan by the distance moved since the previous event
                    child.getTransform(currentMatrix)
                    addTranslationWithinBounds(child, currentMatrix, event.x - prevTouch.x, event.y - prevTouch.y)
                    prevTouch.set(event.x, event.y)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> mode = NONE
            }
            return true
        }
    }

    private val scaleListener = object : ScaleGestureDetector.SimpleOnScaleGestureListener() {

        override fun onScaleBegin(detector : ScaleGestureDetector) : Boolean {

            mode = ZOOM
            return true;
        }

        override fun onScale(detector : ScaleGestureDetector) : Boolean {

            val child = zoomableChild ?: return true
            child.getTransform(currentMatrix).getValues(currentMatrixValues)
            val fitScale      = child.minScale
            val maxScaleXFull = fitScale * maxScale
            var scaleFactor   = detector.scaleFactor

            // Keep the scale between the fit scale and the maximum scale and prevent dividing by 0
            val currentScaleX = currentMatrixValues[Matrix.MSCALE_X]
            val newScaleX     = currentScaleX * scaleFactor

            // Example: fitScale 1 and maxScale 10 give a cap of 10; at scale 8 a factor of 1.5
            // would reach 12, so it becomes 10/8 = 1.25. A zero scale keeps the factor at 1, which
            // avoids the division.
            when {
                currentScaleX == 0.0F -> scaleFactor = 1.0F
                newScaleX > maxScaleXFull   -> scaleFactor = maxScaleXFull / currentScaleX
                newScaleX < fitScale -> scaleFactor = fitScale / currentScaleX
            }
            currentMatrix.postScale(scaleFactor, scaleFactor, detector.focusX, detector.focusY)
            child.setTransform(currentMatrix)
            child.invalidate()
            return true
        }

        fun zoomOrReset(zoomFactor : Float, maxZoomFactor : Float, px : Float, py : Float) {

            val child = zoomableChild ?: return
            child.getTransform(currentMatrix).getValues(currentMatrixValues)
            val currentScaleX = currentMatrixValues[Matrix.MSCALE_X]
            val fitScale      = child.minScale
            val scaleFactor   = when {
                currentScaleX == 0.0F -> zoomFactor
                // Past maxZoomFactor times the fit scale the zoom resets instead: with fit 1,
                // scale 2, zoomFactor 2 and maxZoomFactor 3, the product 4 exceeds 3, so the
                // factor is 1/2 and the scale returns to 1.
                currentScaleX * zoomFactor > maxZoomFactor * fitScale -> fitScale / currentScaleX
                else -> zoomFactor
            }
            currentMatrix.postScale(scaleFactor, scaleFactor, px, py)
            addTranslationWithinBounds(child, currentMatrix, 0F, 0F)
            child.setTransform(currentMatrix)
            child.invalidate()
        }
    }
    /**
     * Must stay below scaleListener, because property initializers run top to bottom and the
     * listener would still be null here otherwise.
     */
    private val scaleDetector        = ScaleGestureDetector(this.context, scaleListener)
    private val prevTouch            = PointF()
    private val startTouch           = PointF()
    /**
     * Scratch matrix and values shared by both listeners and the bounds check; each of them
     * refills these before reading.
     */
    private val currentMatrix        = Matrix()
    private val currentMatrixValues  = FloatArray(9)

    private var mode = NONE

    init {

        initView()
    }

    private fun initView() {

        applyZoomListener()
    }  //initView()

    private fun applyZoomListener() {

        if(zoomableChild != null) setOnTouchListener(zoomTouchListener)
        else                      setOnTouchListener(null)
    }

    override fun onMeasure(widthMeasureSpec : Int, heightMeasureSpec : Int) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val child = zoomableChild ?: return
        val w = measuredWidth
        val h = measuredHeight
        // Re-fits only when the measured size actually changes, so repeated layout passes at the
        // same size keep the user's zoom and pan.
        if(viewportWidth != w || viewportHeight != h) {

            viewportWidth  = w
            viewportHeight = h
            child.scaleToFit()
        }
    }

    /**
     * Per axis, asks adjustDeltaWithinBounds for the translation that is allowed, and posts it
     * only when either axis is nonzero, which skips a needless redraw.
     */
    private fun addTranslationWithinBounds(child : TextureViewRenderer, destMatrix : Matrix, dX : Float, dY : Float) {

        // Check how much the zoomed view is out of bounds and correct it
        destMatrix.getValues(currentMatrixValues)
        val fitScale  = child.minScale
        val prevPanX  = currentMatrixValues[Matrix.MTRANS_X]
        val prevPanY  = currentMatrixValues[Matrix.MTRANS_Y]
        val currScale = currentMatrixValues[Matrix.MSCALE_X]
        val post1     = adjustDeltaWithinBounds(fitScale, currScale, prevPanX, dX, measuredWidth.toFloat(), child.measuredWidth * currScale)
        val post2     = adjustDeltaWithinBounds(fitScale, currScale, prevPanY, dY, measuredHeight.toFloat(), child.measuredHeight * currScale)
        if(post1 != 0F || post2 != 0F) {

            destMatrix.postTranslate(post1, post2)
            child.setTransform(destMatrix)
            child.invalidate()
        }
    }  //addTranslationWithinBounds(...)

    companion object {

        private const val NONE = 0
        private const val DRAG = 1
        private const val ZOOM = 2

        private fun adjustDeltaWithinBounds(fitScale : Float, currScale : Float, prevPan : Float, delta : Float, viewSize : Float, childSize : Float) : Float {

            return when {
                // A child smaller than the view gets the delta that centers it, ignoring the
                // finger: view 1000, child 600 and pan 50 give -50 + 200 = 150, moving the pan to
                // 200.
                childSize < viewSize -> // View size is bigger than child: center it.
                    prevPan.unaryMinus() + (viewSize - childSize) / 2F
                else                 -> {

                    val extra      = if(fitScale == 0F) 1F else currScale / fitScale
                    val extraLimit = extra.limit(1F, 1.5F)
                    val outOfSpace = 0.25F * viewSize * (extraLimit - 1F)
                    // validDelta and validDrop are the deltas that would move the pan to
                    // outOfSpace and to -(childSize - viewSize) - outOfSpace; with outOfSpace 0,
                    // view 1000, child 2000 and pan -300, they are 300 and -700.
                    val validDelta = -prevPan + outOfSpace
                    val validDrop  = -prevPan - Math.max(0F, childSize - viewSize) - outOfSpace
                    delta.limit(validDrop, validDelta) } }
        }  //adjustDeltaWithinBounds(...)
    }  //object
}  //class ZoomableCardView
