/*
 * Opens the bound ImageMessage through the activity's item-click handler, passing the clicked view
 * too. A repeat click on the same view within ONCE_CLICK_TIMEOUT is dropped.
 */
package com.pelmebex.talker.main.details.chat.messages

import android.os.SystemClock
import android.view.View
import ellevio.messenger.ImageMessage
import ellevio.utils.ONCE_CLICK_TIMEOUT
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView

class LongTextMessageActivityImageHelperItemClickOnceListener(
        val activity: LongTextMessageActivity,
        val item: ImageMessage
) : View.OnClickListener {
    override fun onClick(view: View) {
        // The view is matched by identity hash against shared state, so a click on another view in
        // between lets the next click through at once.
        val id = System.identityHashCode(view)
        if ((setOnClickOnceListener_lastView == id) && (SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT)) {
            return // Ignore second click in a short time period
        }
        setOnClickOnceListener_lastView = id
        // Recorded only for accepted clicks, so ignored clicks do not extend the window.
        setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
        activity.onItemClick(item, view)
    }
}
