/*
 * Debounces clicks, then asks the fragment's activity to show the dial. It uses the same shared
 * ellevio.utils click record as CallListChangePeriodListener.
 */
package com.pelmebex.talker.main.master.calls

import android.os.SystemClock
import android.view.View
import ellevio.utils.ONCE_CLICK_TIMEOUT
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView

class CallListClickOnceListener (private val fragment: CallListFragment)
        : View.OnClickListener
{

    override fun onClick(view: View) {
        // Ignore repeated clicks on the same view within ONCE_CLICK_TIMEOUT
        val viewId = System.identityHashCode(view)
        if (setOnClickOnceListener_lastView == viewId &&
            SystemClock.elapsedRealtime() -
            setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT)
            return

        // The click is recorded before the cast below. If the activity is null or not a Delegate,
        // nothing is shown, but a quick repeat is still dropped.
        setOnClickOnceListener_lastView = viewId
        setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()

        (fragment.activity as? CallListFragment.Delegate)?.showDial()
    }

}
