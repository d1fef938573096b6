/*
 * Wires an action-bar SearchView into an activity and tracks whether search is open and what the
 * current query is. The activity calls onCreateOptionsMenu to inflate the menu and hook up
 * listeners, and forwards back presses to handleBackPressed. Query edits are trimmed, stored and
 * passed to the Searchable; opening hides the title, home icon and other menu items, and closing
 * restores them. In permanent mode the view stays expanded, inSearch is always true, and back
 * presses and close do not leave search.
 */
package ellevio.ui

import android.text.InputFilter
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import com.pelmebex.talker.R
import ellevio.ui.helpers.setItemsVisibility

class SearchHelper(
        val activity: AppCompatActivity,
        val menuResId: Int,
        val searchHintResId: Int,
        var searchable: Searchable?,
        val permanentSearch: Boolean = false,
        val maxInputLength: Int = 0) {

    /**
     * Null before any typing and after the view closes; an empty string once the text has been
     * cleared.
     */
    val searchQuery: String?
        get() = _searchQuery

    /**
     * Always true when permanentSearch is set, regardless of the internal flag.
     */
    val inSearch: Boolean
        get() = _inSearch || permanentSearch

    private var searchItem: MenuItem? = null
    private var _searchQuery: String? = null
    /**
     * Survives menu recreation, so a rebuilt menu reopens the search view in configureSearch.
     */
    private var _inSearch = permanentSearch == true

    fun onCreateOptionsMenu(menuInflater: MenuInflater, menu: Menu): Boolean {
        menuInflater.inflate(menuResId, menu)

        searchItem = menu.findItem(R.id.action_search)
        searchItem?.title = activity.getResources().getString(searchHintResId)
        // If the menu item has no SearchView action view, no listeners are attached and the helper
        // stays inert.
        val searchView = searchItem?.actionView as? SearchView

        if (searchView != null) {
            searchView.queryHint = searchItem?.title
            configureSearch(menu, searchView)
            configureCloseButton(searchView)
        }

        return true
    }

    fun cancelSearch() {
        // Does nothing before the menu has been created.
        val searchView = searchItem?.actionView as? SearchView ?: return

        searchView.setQuery(null, false)
        searchView.isIconified = true
    }

    fun handleOptionsItemSelected(item: MenuItem): Boolean {
        // Only claims the search item; expanding it is left to the SearchView itself.
        return item.itemId == R.id.action_search
    }

    fun handleBackPressed(): Boolean {
        // Permanent search never consumes back, so the activity handles it as usual.
        if (permanentSearch != true && _inSearch == true) {
            cancelSearch()
            return true
        }

        return false
    }

    private fun configureSearch(menu: Menu, searchView: SearchView) {
        val closeButton: View? = searchView.findViewById(R.id.search_close_btn) // androidx.appcompat.widget.SearchView -> SearchView.search_close_btn

        // Lets the expanded view fill the whole action bar instead of the default width cap.
        searchView.maxWidth = Int.MAX_VALUE

        val searchTextView = searchView.findViewById<EditText>(R.id.search_src_text) // androidx.appcompat.widget.SearchView -> SearchView.search_src_text/R.id.search_src_text
        if (searchTextView != null) {
            searchTextView.setTextColor(ContextCompat.getColor(activity, R.color.white))
            searchTextView.setHintTextColor(ContextCompat.getColor(activity, R.color.white))

            // No fullscreen extract view in landscape
            searchTextView.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN

            // Zero or less means no length limit.
            if (maxInputLength > 0) {
                searchTextView.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxInputLength))
            }
        }

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                // Null becomes an empty string, and surrounding spaces are trimmed, so "  ab " is
                // reported as "ab".
                val q = newText?.trim()?.toString() ?: ""

                _searchQuery = q

                searchable?.onSearchQueryChange(q)

                // Redraws the close button so its look follows the new query.
                closeButton?.postInvalidate()


                return true
            }

            override fun onQueryTextSubmit(query: String?): Boolean {
                // Submitting is consumed without acting, since results already follow each text
                // change.
                return true
            }
        })

        searchView.setOnSearchClickListener { v ->
            if (permanentSearch != true) {
                _inSearch = true

                activity.supportActionBar?.setDisplayShowTitleEnabled(false)
                activity.supportActionBar?.setDisplayShowHomeEnabled(false)
                // Hides every menu item except the search item while searching.
                menu.setItemsVisibility(R.id.action_search, false)

                searchable?.onSearchOpen()
            }
        }

        // Returning false in both branches leaves the SearchView's own close handling in place.
        searchView.setOnCloseListener {
            _searchQuery = null

            if (permanentSearch == true) {
                // permanent search handles close in the search view (clear current query)
                false
            } else {
                _inSearch = false

                activity.supportActionBar?.setDisplayShowTitleEnabled(true)
                activity.supportActionBar?.setDisplayShowHomeEnabled(true)
                menu.setItemsVisibility(R.id.action_search, true)

                searchable?.onSearchClose()

                false
            }
        }

        // Restores the open state and last query when the menu is rebuilt during a search.
        if (_inSearch) {
            searchView.isIconified = false
            searchView.setQuery(_searchQuery, false)
        }
    }


    private fun configureCloseButton(searchView: SearchView) {
        // Permanent search shows the field expanded from the start, with the magnifier icon
        // blanked.
        if (permanentSearch == true) {
            // set empty search icon, so it is invisible
            val searchMagIcon = searchView.findViewById<ImageView>(R.id.search_mag_icon)
            if (searchMagIcon != null) {
                searchMagIcon.setImageDrawable(null)
            }

            searchView.isIconified = false
            searchView.setIconifiedByDefault(false)
        }
    }

}
