/*
 * Debounces clicks, then asks the fragment to change its call-history period, passing null. The
 * debounce state is the lastView/lastClicked pair from ellevio.utils, which
 * CallListFragmentShowDialListener also uses, so a click on another view resets it.
 */
package com.pelmebex.talker.main.master.calls

import android.os.SystemClock
import android.view.View
import ellevio.utils.ONCE_CLICK_TIMEOUT
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView

class CallListFragmentChangePeriodListener constructor(private val fragment: CallListFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Ignore repeated clicks on the same view within the timeout
        val viewId = System.identityHashCode(v)
        // A click is dropped only when it repeats on the same view object, compared by identity
        // hash, within ONCE_CLICK_TIMEOUT of elapsed-realtime milliseconds.
        if (setOnClickOnceListener_lastView == viewId
                && SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT) {
            return
        }
        setOnClickOnceListener_lastView = viewId
        setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
        fragment.changePeriod(null)
    }
}
