/*
 * Sends a click to the activity's file action, ignoring a repeat click on the same view that
 * arrives before ONCE_CLICK_TIMEOUT has passed.
 */
package com.pelmebex.talker.main.details.chat.messages

import android.os.SystemClock
import android.view.View
import ellevio.utils.ONCE_CLICK_TIMEOUT
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView

class LongTextMessageActivityImageHelperFileActionClickOnceListener(
        val activity: LongTextMessageActivity
) : View.OnClickListener {
    override fun onClick(view: View) {
        // The guard state is shared with the other click-once listeners, so only the most recently
        // clicked view is remembered.
        val id = System.identityHashCode(view)
        if ((setOnClickOnceListener_lastView == id) && (SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT)) {
            return // Ignore second click in a short time period
        }
        setOnClickOnceListener_lastView = id
        // The timestamp of this accepted click starts the window in which a repeat on the same
        // view is ignored.
        setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
        activity.onFileAction()
    }
}
