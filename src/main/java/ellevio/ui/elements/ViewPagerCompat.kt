/*
 * Wraps ViewPager so that an IllegalArgumentException thrown by the base touch interception is
 * swallowed and the event is reported as not intercepted.
 */
package ellevio.ui.elements

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * View pager which ignores an IllegalArgumentException thrown while intercepting touch events
 */
class ViewPagerCompat : ViewPager {

    constructor(context : Context) : super(context)

    constructor(context : Context, attrs : AttributeSet?) : super(context, attrs)

    override fun onInterceptTouchEvent(ev : MotionEvent) : Boolean {

        try {

            return super.onInterceptTouchEvent(ev)
        }
        catch(iae : IllegalArgumentException) {}
        return false
    }
}
