/*
 * A ViewPager whose page changes only by code. Returning false from both touch methods means
 * swipes are neither intercepted nor consumed, and left and right DPAD key presses are swallowed
 * before the pager can page.
 */
package ellevio.ui.elements

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class NonSwipeableViewPager : ViewPager {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return false // Disable swipe to switch
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return false // Disable swipe to switch
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val keyCode = event.keyCode
        // Only ACTION_DOWN is consumed; the matching ACTION_UP and all other keys fall through to
        // the normal pager handling.
        if (event.action == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT)) {
            // Ignore when dpad left or right
            return true
        }
        return super.dispatchKeyEvent(event)
    }
}
