/*
 * Opens the bound VideoMessage through the activity's item-click handler, passing the clicked view
 * too. A repeat click on the same view within ONCE_CLICK_TIMEOUT is dropped.
 */
package com.pelmebex.talker.main.details.chat.messages

import android.os.SystemClock
import android.view.View
import ellevio.messenger.VideoMessage
import ellevio.utils.ONCE_CLICK_TIMEOUT
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView

class LongTextMessageActivityVideoHelperItemClickOnceListener(
        val activity: LongTextMessageActivity,
        val item: VideoMessage
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Only the last clicked view is remembered, and that memory is shared, so a click
        // elsewhere in between clears the guard for this view.
        val id = System.identityHashCode(view)
        if ((setOnClickOnceListener_lastView == id) && (SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT)) {
            return // Ignore second click in a short time period
        }
        setOnClickOnceListener_lastView = id
        // Recorded only for accepted clicks, so a run of ignored taps does not push the window
        // forward.
        setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
        activity.onItemClick(item, view)
    }
}
