/*
 * Runs a contact picker screen. The pick type in the launching intent decides which picker
 * fragment fills the container, and the activity gets the chosen contact through onContactPicked.
 * The toolbar SearchView passes its query text and its open and close events to that fragment's
 * searchable. searchQuery records whether search is open: null means closed, and any string means
 * open. It is kept across recreation through the saved state. A picked contact becomes this
 * activity's RESULT_OK result, or it is put into a supplied follow-up intent that is then
 * launched.
 */
package com.pelmebex.talker.pick

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.pelmebex.talker.R
import ellevio.messenger.FullName
import ellevio.ui.Searchable
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.ui.helpers.setItemsVisibility
import ellevio.utils.ActivityWithResult
import ellevio.utils.FragmentWithResult
import ellevio.utils.OnBackPressedListener
import ellevio.utils.configureBackNavigation

class PickContactActivity : ActivityWithResult(), PickContactFragment.Listener, Searchable {
    private var searchItem: MenuItem? = null
    private lateinit var fragment: PickContactFragment
    /**
     * Null means search is closed and an empty string means open with no text yet. The open and
     * close listeners switch it between these, and backPressed and onSaveInstanceState read it.
     */
    private var searchQuery: String? = null

    companion object {
        private const val ARG_PICK_TYPE = "pickType"
        private const val ARG_PICK_INTENT = "pickIntent"
        private const val PICK_TYPE_CONTACT = "contact"
        private const val PICK_TYPE_PERSONAL = "personal"
        const val ARG_ACCOUNT = "pickedAccount"
        const val ARG_FIRST_NAME = "pickedFirstName"
        const val ARG_LAST_NAME = "pickedLastName"
        /**
         * pickIntentForAdding sets this extra to true and pickIntent sets it to false. This class
         * never reads it back.
         */
        const val ARG_FOR_PHONE_ADDING = "pickedCanAdd"

        /**
         * Request code for the follow-up intent launched in onContactPicked. onActivityResult2
         * matches it to decide whether to finish.
         */
        private const val REQUEST_PICK = 1

        /**
         * Passes no follow-up intent, so the picked contact comes back as this activity's result
         * extras.
         */
        fun pickForAddingWithResult(activity: ActivityWithResult, requestId: Int) {
            activity.startActivityForResult2(pickIntentForAdding(activity, null), requestId)
        }

        fun pickForAddingWithResult(fragment: FragmentWithResult, requestId: Int) {
            val activity = fragment.activity
            // If the fragment is not attached to an activity, nothing is started.
            activity?.let { fragment.startActivityForResult2(pickIntentForAdding(it, null), requestId) }
        }

        private fun pickIntentForAdding(context: Context, pickedIntent: Intent?): Intent = Intent(context, PickContactActivity::class.java)
            .putExtra(ARG_PICK_TYPE, PICK_TYPE_CONTACT)
            .putExtra(ARG_FOR_PHONE_ADDING, true)
            .putExtra(ARG_PICK_INTENT, pickedIntent)

        /**
         * When pickedIntent is non-null, the picked contact's extras are added to it and it is
         * launched. When it is null, the contact is returned as the result.
         */
        fun pickIntent(context: Context, pickedIntent: Intent?): Intent = Intent(context, PickContactActivity::class.java)
            .putExtra(ARG_PICK_TYPE, PICK_TYPE_CONTACT)
            .putExtra(ARG_FOR_PHONE_ADDING, false)
            .putExtra(ARG_PICK_INTENT, pickedIntent)

        /**
         * Written in onSaveInstanceState and read in onCreate, before the options menu is built,
         * so configureSearch can reopen search.
         */
        private const val STATE_SEARCH_QUERY = "state1"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_pick_contact)

        searchQuery = savedInstanceState?.getString(STATE_SEARCH_QUERY)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        adjustActivityInsets(StatusStyle.dark, null, toolbar, null, navigationBarStyle = NavigationStyle.light)
        configureBackNavigation(toolbar, this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                backPressed()
            }
        })

        supportActionBar?.setTitle(R.string.navigation_contacts)

        val pickType: String = intent?.extras?.getString(ARG_PICK_TYPE) ?: ""
        if (pickType == PICK_TYPE_PERSONAL) {
            val fragmentTag = PickPersonalContactFragment::class.java.name
                // Looks up the fragment by its class-name tag first, so after recreation the
                // fragment the FragmentManager restored is reused instead of adding a second copy.
                fragment = supportFragmentManager.findFragmentByTag(fragmentTag) as? PickPersonalContactFragment
                    ?: PickPersonalContactFragment.newInstance().also {
                        supportFragmentManager.beginTransaction().add(R.id.fragment_container, it, fragmentTag).commit()
                    }
        } else if (pickType == PICK_TYPE_CONTACT) {
            val fragmentTag = PickPersonalOrDeviceContactFragment::class.java.name
                fragment = supportFragmentManager.findFragmentByTag(fragmentTag) as? PickPersonalOrDeviceContactFragment
                    ?: PickPersonalOrDeviceContactFragment.newInstance().also {
                        supportFragmentManager.beginTransaction().add(R.id.fragment_container, it, fragmentTag).commit()
                    }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_SEARCH_QUERY, searchQuery)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search, menu)

        searchItem = menu.findItem(R.id.action_search)
        searchItem?.title = resources.getString(R.string.pick_contact_filter_title)
        (searchItem?.actionView as? SearchView)?.let {
            // The hint repeats the filter title set just above.
            it.queryHint = searchItem?.title
            configureSearch(menu, it)
        }

        return true
    }

    private fun cancelSearch() {
        // Does nothing if the menu has not been created yet or the action view is not a
        // SearchView.
        val searchView = searchItem?.actionView as? SearchView ?: return
        searchView.setQuery(null, false)
        searchView.isIconified = true
    }

    private fun configureSearch(menu: Menu, searchView: SearchView) {
        val closeButton = searchView.findViewById<View>(R.id.search_close_btn)
        // Int.MAX_VALUE lets the expanded view take the full toolbar width instead of the default
        // cap.
        searchView.maxWidth = Int.MAX_VALUE

        searchView.findViewById<EditText>(R.id.search_src_text)?.let {
            it.setTextColor(ContextCompat.getColor(this, R.color.white))
            it.setHintTextColor(ContextCompat.getColor(this, R.color.white))
            // Stops the keyboard from opening the full-screen extract editor, for example in
            // landscape.
            it.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
        }

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                // Trims the text and turns null into an empty string. For example, "  ann " is
                // sent as "ann".
                val newValue = newText?.trim()?.toString() ?: ""
                fragment.searchable?.onSearchQueryChange(newValue)
                searchQuery = newValue
                // Redraws the close button so it matches the new text.
                closeButton?.postInvalidate()
                return true
            }

            override fun onQueryTextSubmit(query: String?): Boolean {
                // Marks submit as handled. Filtering already happens on every text change.
                return true
            }
        })

        searchView.setOnSearchClickListener {
            // Keeps a query that already exists, such as one restored in onCreate, instead of
            // resetting it to an empty string.
            if (searchQuery == null) {
                searchQuery = ""
            }
            supportActionBar?.setDisplayShowTitleEnabled(false)
            supportActionBar?.setDisplayShowHomeEnabled(false)
            menu.setItemsVisibility(R.id.action_search, false)
            fragment.searchable?.onSearchOpen()
        }
        searchView.setOnCloseListener {
            searchQuery = null
            supportActionBar?.setDisplayShowTitleEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
            menu.setItemsVisibility(R.id.action_search, true)
            fragment.searchable?.onSearchClose()
            // Returning false lets SearchView carry out its default collapse.
            false
        }

        // Restores an open search after recreation: it expands the view and refills the text
        // without submitting it.
        if (searchQuery != null) {
            searchView.isIconified = false
            searchView.setQuery(searchQuery, false)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_search -> {
                // Consumes the click, since the SearchView expands by itself.
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    private fun backPressed() {
        // An open search is undone first, so this back press only closes it.
        if (searchQuery != null) {
            cancelSearch()
            return
        }
        for (f in supportFragmentManager.fragments) {
            // Each fragment that implements the listener gets a turn with false. The first one
            // that returns true consumes the back press.
            if (f is OnBackPressedListener && f.onBackPressed(false)) {
                return
            }
        }
        finish()
    }

    override fun onContactPicked(account: String, name: FullName) {
        // The typed getParcelable overload only exists from API 33, so older versions use the
        // untyped call.
        val pickIntent: Intent? = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            intent.extras?.getParcelable(ARG_PICK_INTENT)
        } else {
            intent.extras?.getParcelable(ARG_PICK_INTENT, Intent::class.java)
        }
        if (pickIntent == null) {
            val resultIntent = Intent()
            resultIntent.putExtra(ARG_ACCOUNT, account)
            resultIntent.putExtra(ARG_FIRST_NAME, name.firstName)
            resultIntent.putExtra(ARG_LAST_NAME, name.lastName)
            // The result carries the account and both name parts under the public ARG_ keys.
            setResult(RESULT_OK, resultIntent)
            finish()
            return
        } else {
            pickIntent.putExtra(ARG_ACCOUNT, account)
            pickIntent.putExtra(ARG_FIRST_NAME, name.firstName)
            pickIntent.putExtra(ARG_LAST_NAME, name.lastName)
            // The picker stays open under the follow-up screen. It finishes only when that screen
            // returns RESULT_OK, through onActivityResult2.
            startActivityForResult2(pickIntent, REQUEST_PICK)
        }
    }

    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancel or any other result leaves the picker open so the user can pick again.
        if (requestCode == REQUEST_PICK && resultCode == RESULT_OK) {
            finish()
        }
    }
}
