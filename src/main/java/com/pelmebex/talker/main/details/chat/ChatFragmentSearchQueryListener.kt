/*
 * Sends each SearchView text change to ChatFragment while the toolbar is in search mode. The raw
 * text is kept in ChatFragment.searchText, and a trimmed copy is passed on.
 */
package com.pelmebex.talker.main.details.chat

import android.widget.ImageView
import androidx.appcompat.widget.SearchView
import ellevio.ui.elements.Toolbar

internal class ChatFragmentSearchQueryListener(
        private val toolbar: Toolbar,
        private val fragment: ChatFragment,
        private val closeButton: ImageView?
) :
        SearchView.OnQueryTextListener {
    override fun onQueryTextChange(newText: String?): Boolean {
        if(!toolbar.inSearch)
            return true
        ChatFragment.searchText = newText
        val text = newText?.trim()?.toString() ?: ""
        fragment.onSearchQueryChange(text)
        closeButton?.postInvalidate()
        return true
    }

    /**
     * Returning true consumes the submit, so SearchView runs no default submit handling.
     */
    override fun onQueryTextSubmit(query: String?): Boolean {
        return true
    }
}
