/*
 * Lets the user pick one roster contact, storing the clicked contact's account in the inherited
 * picked value and passing it to the RosterAdapter's updatePicked. configure builds the adapter
 * and list, and onCreateOptionsMenu wires a SearchView. The search listeners keep searchQuery, the
 * action bar title and home, the search menu item, the blocking overlay and the adapter's search
 * mode in step. searchQuery is null while search is closed and a string while it is open, and a
 * non-null value found when the menu is built reopens search with that text.
 */
package com.pelmebex.talker.settings.details.editors.autoattendant

import android.content.Intent
import android.view.Menu
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.pelmebex.talker.R
import com.pelmebex.talker.main.master.contacts.RosterAdapter
import ellevio.ui.helpers.setItemsVisibility
import ellevio.utils.ActivityWithResult

class AARulePickContactActivity : AARulePickActivity(R.layout.activity_aa_pick_contact, R.string.aa_action_contact) {

    /**
     * Null until configure runs, so the listener and search callbacks reach it only through safe
     * calls.
     */
    private var rosterAdapter: RosterAdapter? = null

    private val rosterListener = object : RosterAdapter.Listener {

        override fun onListItemClick(item: RosterAdapter.RosterContactViewModel?, view: View?) {
            // Null items are ignored; a click replaces the previous pick rather than toggling it,
            // so clicking the same contact again leaves it picked.
            item?.let {
                picked = item.account
                rosterAdapter?.updatePicked(picked)
            }
        }

        // Returning false leaves long presses unconsumed, since this screen gives them no action.
        override fun onListItemLongClick(item: RosterAdapter.RosterContactViewModel?, view: View?): Boolean {
            return false
        }
    }

    /**
     * Looked up again on every access rather than cached, and null when the current layout has no
     * view with that id.
     */
    private val blockingOverlay: View?
        get() {
            return findViewById(R.id.blockingOverlay)
        }

    override fun configure() {
        recyclerView = findViewById(R.id.rosterList)
        findViewById<TextView>(R.id.no_content_text).setText(R.string.no_participants_found)

        val noContentStub: View = findViewById(R.id.no_content_stub)
        val notFound: View = findViewById(R.id.not_found)

        val rosterScrollPos = savedRosterScrollPosition
        rosterAdapter = RosterAdapter(this, rosterListener, noContentStub, notFound, null,
                false, rosterScrollPos, null, null, false, false)

        // Hands the new adapter whatever picked holds at this point, so it starts from the current
        // pick rather than none.
        rosterAdapter?.updatePicked(picked)

        recyclerView?.apply {
            setHasFixedSize(true)
            isNestedScrollingEnabled = false
            layoutManager = LinearLayoutManager(this.context).apply {
                recycleChildrenOnDetach = true
            }
            // With no item animator, adapter updates such as a new pick or new search results
            // appear without animation.
            itemAnimator = null
            adapter = rosterAdapter
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_add_group_member, menu)

        searchItem = menu.findItem(R.id.action_search)

        (searchItem?.actionView as? SearchView)?.run {
            queryHint = searchItem?.title
            configureSearch(menu, this)
        }
        return true
    }

    // The overlay is shown only while search is open with a blank query
    private fun configureBlockingOverlay() {
        blockingOverlay?.run {
            visibility = if (searchQuery?.isBlank() == true) View.VISIBLE else View.GONE
        }
    }

    private fun configureSearch(menu: Menu, searchView: SearchView) {

        val closeButton: View? = searchView.findViewById(R.id.search_close_btn)

        searchView.run {
            // Int.MAX_VALUE lets the expanded search field take the full toolbar width instead of
            // a capped one.
            maxWidth = Int.MAX_VALUE
            // Adds the no-extract flag to the existing options, so a landscape keyboard does not
            // open its full-screen editor.
            imeOptions = imeOptions or EditorInfo.IME_FLAG_NO_EXTRACT_UI
            findViewById<EditText>(R.id.search_src_text)?.run {
                setHintTextColor(ContextCompat.getColor(this@AARulePickContactActivity, R.color.white))
            }

            setOnQueryTextListener(object : SearchView.OnQueryTextListener {

                override fun onQueryTextSubmit(query: String?): Boolean {
                    // A null query counts as empty; the stored query keeps its spacing while the
                    // adapter gets a trimmed copy, so "  bob " filters as "bob".
                    searchQuery = query ?: ""
                    configureBlockingOverlay()
                    rosterAdapter?.onSearchQueryChange(searchQuery?.trim()?.toString() ?: "")
                    return true
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    closeButton?.postInvalidate()
                    // Each text change runs the same path as submit, so filtering is live as the
                    // user types.
                    return onQueryTextSubmit(newText)
                }
            })

            setOnSearchClickListener {
                // An empty string rather than null marks search as open, which is what makes the
                // blank-query overlay appear.
                if (searchQuery == null) {
                    searchQuery = ""
                }

                supportActionBar?.apply {
                    setDisplayShowTitleEnabled(false)
                    setDisplayShowHomeEnabled(false)
                }

                menu.setItemsVisibility(R.id.action_search, false)

                configureBlockingOverlay()
                rosterAdapter?.onSearchOpen()
            }

            setOnCloseListener {
                // Back to null, so configureBlockingOverlay hides the overlay and a later menu
                // rebuild does not reopen search.
                searchQuery = null

                supportActionBar?.apply {
                    setDisplayShowTitleEnabled(true)
                    setDisplayShowHomeEnabled(true)
                }

                menu.setItemsVisibility(R.id.action_search, true)

                configureBlockingOverlay()
                rosterAdapter?.onSearchClose()
                // Returning false lets the SearchView carry out its default close behaviour after
                // this handler.
                return@setOnCloseListener false
            }

            // A non-null query here means search was open, so it is expanded again with its text,
            // and false means the text is not submitted.
            searchQuery?.let {
                setIconified(false)
                setQuery(it, false)
            }
        }
    }

    companion object {

        /**
         * Starts the picker through startActivityForResult2 with the selected account, which may
         * be null, under the arg1 extra.
         */
        fun pick(activity: ActivityWithResult, requestCode: Int, selectedAccount: String?) {
            val intent = Intent(activity, AARulePickContactActivity::class.java)
                    .putExtra("arg1", selectedAccount)
            activity.startActivityForResult2(intent, requestCode)
        }
    }
}
