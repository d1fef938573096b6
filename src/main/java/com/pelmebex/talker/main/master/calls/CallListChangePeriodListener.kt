/*
 * Debounces clicks, then calls changePeriod(null) on the owning fragment. The last view and click
 * time live in shared top-level ellevio.utils variables, which CallListClickOnceListener also
 * writes.
 */
package com.pelmebex.talker.main.master.calls

import android.os.SystemClock
import android.view.View
import ellevio.utils.ONCE_CLICK_TIMEOUT
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView

class CallListChangePeriodListener(private val fragment: CallListFragment) :
    View.OnClickListener {

    override fun onClick(view: View) {
        // Ignore repeated clicks on the same view within ONCE_CLICK_TIMEOUT
        val viewId = System.identityHashCode(view)
        // Only a repeat on the same view identity within the timeout is dropped; a different view
        // passes at once.
        if (setOnClickOnceListener_lastView == viewId &&
            SystemClock.elapsedRealtime() -
            setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT
        )
            return

        setOnClickOnceListener_lastView = viewId
        setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()

        fragment.changePeriod(null)
    }

}
