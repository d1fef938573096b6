/*
 * Runs the activity's file action on click, dropping a repeat click on the same view that arrives
 * within ONCE_CLICK_TIMEOUT.
 */
package com.pelmebex.talker.main.details.chat.messages

import android.os.SystemClock
import android.view.View
import ellevio.utils.ONCE_CLICK_TIMEOUT
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView

class LongTextMessageActivityVideoHelperFileActionClickOnceListener(
        val activity: LongTextMessageActivity
) : View.OnClickListener {
    override fun onClick(view: View) {
        // The identity hash and click time go into shared variables, so this guard interacts with
        // every listener that uses them.
        val id = System.identityHashCode(view)
        if ((setOnClickOnceListener_lastView == id) && (SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT)) {
            return // Ignore second click in a short time period
        }
        setOnClickOnceListener_lastView = id
        // The window is measured from this accepted click, not from a dropped one.
        setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
        activity.onFileAction()
    }
}
