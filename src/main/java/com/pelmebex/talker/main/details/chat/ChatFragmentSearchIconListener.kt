/*
 * Expands the chat's SearchView when its menu item is tapped, and returns false for taps that the
 * shared debounce rejects.
 */
package com.pelmebex.talker.main.details.chat

import android.os.SystemClock
import android.view.MenuItem
import androidx.appcompat.widget.SearchView
import ellevio.utils.ONCE_CLICK_TIMEOUT
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView

internal class ChatFragmentSearchIconListener(
        private val searchView: SearchView
) :
        MenuItem.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        // Ignore a repeated click on the same item within ONCE_CLICK_TIMEOUT
        val itemId = System.identityHashCode(item)
        if(setOnClickOnceListener_lastView == itemId && SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT)
            return false
        // Each accepted click restarts the window; with a timeout T, clicks at 0 and T both pass,
        // while a click at T-1 would be dropped.
        setOnClickOnceListener_lastView = itemId
        setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
        searchView.isIconified = false
        return true
    }
}
