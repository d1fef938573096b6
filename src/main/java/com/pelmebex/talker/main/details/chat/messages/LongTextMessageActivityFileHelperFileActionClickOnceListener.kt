/*
 * Forwards a click to the activity's file action, but drops a repeat click on the same view that
 * arrives within ONCE_CLICK_TIMEOUT.
 */
package com.pelmebex.talker.main.details.chat.messages

import android.os.SystemClock
import android.view.View
import ellevio.utils.ONCE_CLICK_TIMEOUT
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView

class LongTextMessageActivityFileHelperFileActionClickOnceListener(
        val activity: LongTextMessageActivity
) : View.OnClickListener {
    override fun onClick(view: View) {
        // The identity hash picks out this view object. The last-view and last-click values are
        // shared top-level variables, so a click on any other view that uses them starts a new
        // window.
        val id = System.identityHashCode(view)
        if ((setOnClickOnceListener_lastView == id) && (SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT)) {
            return // Ignore second click in a short time period
        }
        setOnClickOnceListener_lastView = id
        // The window runs from this accepted click, so a repeat is dropped only if it comes sooner
        // than the timeout after it.
        setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
        activity.onFileAction()
    }
}
