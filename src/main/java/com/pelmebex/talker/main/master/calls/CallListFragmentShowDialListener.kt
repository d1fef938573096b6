/*
 * Debounces clicks with the same shared lastView/lastClicked pair as
 * CallListFragmentChangePeriodListener, then asks the host activity to show the dialer.
 */
package com.pelmebex.talker.main.master.calls

import android.os.SystemClock
import android.view.View
import ellevio.utils.ONCE_CLICK_TIMEOUT
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView

class CallListFragmentShowDialListener constructor(private val fragment: CallListFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Ignore repeated clicks on the same view within the timeout
        val viewId = System.identityHashCode(v)
        if (setOnClickOnceListener_lastView == viewId
                && SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT) {
            return
        }
        setOnClickOnceListener_lastView = viewId
        setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
        // The click is already recorded at this point, so a null host or a host that is not a
        // CallListFragment.Delegate still blocks a quick repeat but shows nothing.
        fragment.activity.let { a -> (a as? CallListFragment.Delegate) }?.showDial()
    }
}
