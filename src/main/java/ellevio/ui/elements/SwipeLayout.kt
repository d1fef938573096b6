package ellevio.ui.elements

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * A row whose children follow a horizontal swipe. Direction 1 is a swipe to the left, -1 to the
 * right. Once the swipe passes the action distance the listener hears onActionReady, and on
 * release there onOpen; otherwise the row slides back and the listener hears onClose.
 */
class SwipeLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    interface SwipeActionListener {
        fun onOpen(direction: Int, isContinuous: Boolean)
        fun onClose()
        fun onActionReady(direction: Int, isReady: Boolean)
        fun canSwipe(direction: Int): Boolean
    }

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val actionDistance = 64 * resources.displayMetrics.density
    private var listener: SwipeActionListener? = null
    private var excludeView: View? = null
    private var downX = 0f
    private var downY = 0f
    private var direction = 0
    private var isReady = false

    fun withActionListener(listener: SwipeActionListener): SwipeLayout {
        this.listener = listener
        return this
    }

    /** Touches that start on [view] never start a swipe. */
    fun setExcludeView(view: View?) {
        excludeView = view
    }

    /** Slides the row back into place. */
    fun close() {
        for (i in 0 until childCount) getChildAt(i).animate().translationX(0f).setDuration(150).start()
        direction = 0
        isReady = false
        listener?.onClose()
    }

    /** Puts the row back into place at once. */
    fun reset() {
        for (i in 0 until childCount) getChildAt(i).apply { animate().cancel(); translationX = 0f }
        direction = 0
        isReady = false
    }

    private fun isInExcludeView(ev: MotionEvent): Boolean {
        val view = excludeView ?: return false
        if (!view.isShown) return false
        val rect = Rect()
        view.getGlobalVisibleRect(rect)
        return rect.contains(ev.rawX.toInt(), ev.rawY.toInt())
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                direction = if (isInExcludeView(ev)) 2 else 0
            }
            MotionEvent.ACTION_MOVE -> {
                if (direction != 0) return direction != 2
                val dx = ev.x - downX
                val dy = ev.y - downY
                if (abs(dx) > touchSlop && abs(dx) > abs(dy)) {
                    val dir = if (dx < 0) 1 else -1
                    if (listener?.canSwipe(dir) == true) {
                        direction = dir
                        parent?.requestDisallowInterceptTouchEvent(true)
                        return true
                    }
                    direction = 2
                }
            }
        }
        return false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (direction != 1 && direction != -1) return super.onTouchEvent(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                val dx = ev.x - downX
                // The row follows only in the swipe's own direction, up to twice the action distance.
                val offset = if (direction == 1) dx.coerceIn(-2 * actionDistance, 0f) else dx.coerceIn(0f, 2 * actionDistance)
                for (i in 0 until childCount) getChildAt(i).translationX = offset
                val ready = abs(offset) >= actionDistance
                if (ready != isReady) {
                    isReady = ready
                    listener?.onActionReady(direction, ready)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val dir = direction
                if (isReady && ev.actionMasked == MotionEvent.ACTION_UP) {
                    isReady = false
                    listener?.onOpen(dir, false)
                } else {
                    close()
                }
            }
        }
        return true
    }
}
