/*
 * Opens the SearchView when a menu item is clicked, ignoring a repeated click on the same item
 * within ONCE_CLICK_TIMEOUT.
 */
package com.pelmebex.talker.main.details.chat

import android.os.SystemClock
import android.view.MenuItem
import androidx.appcompat.widget.SearchView
import ellevio.utils.ONCE_CLICK_TIMEOUT
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView

class SearchViewOnceClickListener(
        private val searchView: SearchView
    ) : MenuItem.OnMenuItemClickListener {

        override fun onMenuItemClick(item: MenuItem): Boolean {
            // Ignore a repeated click on the same item within ONCE_CLICK_TIMEOUT
            val view = System.identityHashCode(item)
            // The last-view and last-click globals are shared with setOnClickOnceListener, so a
            // click on any other view resets the guard. For example, with a timeout T, a second
            // click on the same item after half of T returns false.
            if (setOnClickOnceListener_lastView == view
                    && SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT) {
                return false
            }

            setOnClickOnceListener_lastView = view
            setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()

            // Setting isIconified to false expands the search field.
            searchView.isIconified = false
            return true
        }

    }
