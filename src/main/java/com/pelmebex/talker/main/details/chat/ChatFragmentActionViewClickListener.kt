package com.pelmebex.talker.main.details.chat

import android.os.SystemClock
import android.view.MenuItem
import ellevio.utils.ONCE_CLICK_TIMEOUT
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView

/**
 * Forwards a menu item click to its action view, dropping quick repeats of the same item.
 */
internal class ChatFragmentActionViewClickListener : MenuItem.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        // Ignore a repeated click on the same item within ONCE_CLICK_TIMEOUT
        val itemId = System.identityHashCode(item)
        if(setOnClickOnceListener_lastView == itemId && SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT)
            // Returning false leaves the repeated click unconsumed.
            return false
        // These debounce fields are top-level state in ellevio.utils, so any other writer resets
        // this window.
        setOnClickOnceListener_lastView = itemId
        setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
        // With no action view the click is still consumed.
        item.actionView?.performClick()
        return true
    }
}
