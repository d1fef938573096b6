/*
 * Base activity for a searchable pick list. A subclass supplies the layout and title and builds
 * its list in configure(), while this class keeps the current selection, search query and scroll
 * position across recreation. onCreate reads the selection from the launching intent and lets
 * saved state override it. It then calls configure() before it wires insets, the back handler and
 * the title. The result starts as cancelled. A back press returns RESULT_OK carrying picked under
 * ARG_PICKED only when no search is active; while searchQuery is non-null, back collapses the
 * SearchView instead.
 */
package com.pelmebex.talker.settings.details.editors.autoattendant

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import ellevio.ui.SearchableCancellation
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.utils.RecyclerViewScrollPosition
import ellevio.utils.configureBackNavigation
import ellevio.utils.saveScrollPosition

abstract class AARulePickActivity(
    private val layoutId: Int,
    private val titleResId: Int
) : AppCompatActivity(), SearchableCancellation {

    /**
     * Filled only from saved state in onCreate, before configure() runs, for a subclass to apply.
     */
    protected var savedRosterScrollPosition: RecyclerViewScrollPosition? = null
    protected var searchQuery: String? = null
    /**
     * Current selection; it is the empty string when neither the intent nor saved state holds one.
     */
    protected var picked = ""
    /**
     * A subclass sets this in configure(); it is read right afterwards as the bottom inset bound,
     * and again on save for the scroll position.
     */
    protected var recyclerView: RecyclerView? = null
    protected var searchItem: MenuItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)
        // Set to cancelled first, so the caller sees RESULT_CANCELED unless backPressed takes its
        // OK branch.
        setResult(RESULT_CANCELED)
        picked = intent.getStringExtra(ARG_PICKED) ?: ""
        if (savedInstanceState != null) {
            searchQuery = savedInstanceState.getString(STATE_SEARCH_QUERY)
            // The typed getParcelable overload exists only from API 33; older versions must use
            // the deprecated untyped call.
            savedRosterScrollPosition = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                @Suppress("DEPRECATION") savedInstanceState.getParcelable(STATE_SCROLL)
            } else {
                savedInstanceState.getParcelable(
                    STATE_SCROLL,
                    RecyclerViewScrollPosition::class.java
                )
            }
            picked = savedInstanceState.getString(STATE_SELECTED) ?: ""
        }
        // Called after restore so subclasses see the restored query, scroll and selection, and
        // before the inset setup so recyclerView is already assigned.
        configure()
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        adjustActivityInsets(
            StatusStyle.light,
            topBound = toolbar,
            bottomBound = recyclerView,
            horizontalBound = null,
            navigationBarStyle = NavigationStyle.light
        )
        configureBackNavigation(toolbar, this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                backPressed()
            }
        })
        supportActionBar?.setTitle(titleResId)
    }

    private fun backPressed() {
        if (searchQuery != null) {
            cancelSearch()
        } else {
            setResult(RESULT_OK, Intent().putExtra(ARG_PICKED, picked))
            finish()
        }
    }

    private fun cancelSearch() {
        (searchItem?.actionView as? SearchView)?.apply {
            setQuery(null, false)
            isIconified = true
        }
    }

    abstract fun configure()

    override fun onSearchCancelled() {
        val searchItem = searchItem?.actionView
        if (searchItem !is SearchView) return
        searchItem.setQuery(null, false)
        searchItem.isIconified = true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.apply {
            putParcelable(STATE_SCROLL, recyclerView?.let { saveScrollPosition(it) })
            putString(STATE_SEARCH_QUERY, searchQuery)
            putString(STATE_SELECTED, picked)
        }
        super.onSaveInstanceState(outState)
    }

    companion object {
        const val ARG_PICKED = "arg1"
        const val STATE_SEARCH_QUERY = "state1"
        const val STATE_SCROLL = "state2"
        const val STATE_SELECTED = "state3"
    }
}
