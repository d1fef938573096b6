package ellevio.ui.elements

import android.text.Selection
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.view.MotionEvent
import android.widget.TextView

/**
 * Opens links on a tap like LinkMovementMethod, but not when the press turned into a long click:
 * the long-click handler calls setWillClick(false), and the release that follows is dropped.
 */
object LongClickAwareLinkMovementMethod : LinkMovementMethod() {
    private var willClick = true

    fun setWillClick(value: Boolean) {
        willClick = value
    }

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> willClick = true
            MotionEvent.ACTION_UP -> if (!willClick) {
                Selection.removeSelection(buffer)
                return true
            }
        }
        return super.onTouchEvent(widget, buffer, event)
    }
}
