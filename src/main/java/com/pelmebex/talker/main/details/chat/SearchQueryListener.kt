/*
 * Passes SearchView text changes to ChatFragment, but only while the toolbar is in search mode.
 * Submitting a query is consumed and does nothing.
 */
package com.pelmebex.talker.main.details.chat

import android.widget.ImageView
import androidx.appcompat.widget.SearchView
import ellevio.ui.elements.Toolbar

class SearchQueryListener(
        private val toolbar: Toolbar,
        private val fragment: ChatFragment,
        private val closeButton: ImageView?
    ) : SearchView.OnQueryTextListener {

        override fun onQueryTextSubmit(query: String?): Boolean = true

        override fun onQueryTextChange(newText: String?): Boolean {
            if (!toolbar.inSearch) {
                return true
            }

            // The shared companion field keeps the raw text, while the fragment gets it trimmed,
            // with null becoming an empty string.
            ChatFragment.searchText = newText
            fragment.onSearchQueryChange(newText?.trim() ?: "")
            // postInvalidate is safe to call from any thread.
            closeButton?.postInvalidate()
            return true
        }
    }
