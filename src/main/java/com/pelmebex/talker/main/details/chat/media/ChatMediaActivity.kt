/*
 * Shows a chat's media screen. The activity reads a chat id from its launch intent and closes
 * itself when chat storage has no such chat; otherwise it reuses or adds a tagged
 * ChatMediaFragment. A toolbar search view passes search open, close and trimmed query changes to
 * that fragment when the fragment implements Searchable. A back press first collapses an open
 * search, then goes to any child fragment that accepts it, and only then finishes the activity.
 */
package com.pelmebex.talker.main.details.chat.media

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar

import com.pelmebex.talker.R
import com.pelmebex.talker.main.MainActivity

import ellevio.messenger.ChatStorage
import ellevio.ui.Searchable
import ellevio.ui.SearchableCancellation
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.utils.OnBackPressedListener
import ellevio.utils.configureBackNavigation

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class ChatMediaActivity : AppCompatActivity(), SearchableCancellation {
    private var toolbar: Toolbar? = null
    /**
     * Resolved through Injekt when the activity object is constructed, so it is ready before
     * onCreate runs.
     */
    private val chatStorage: ChatStorage = Injekt.get()
    private var searchItem: MenuItem? = null
    private var fragment: ChatMediaFragment? = null
    /**
     * Holds the extra read in onCreate, or an empty string when the intent carries none.
     */
    private var chatId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_media)
        toolbar = findViewById(R.id.toolbar)
        adjustActivityInsets(
            StatusStyle.dark,
            topBound = toolbar,
            navigationBarStyle = NavigationStyle.light
        )
        toolbar?.configureBackNavigation(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                backPressed()
            }
        })

        supportActionBar?.setTitle(R.string.chat_media)

        // After recreation the fragment manager has already restored the fragment, so it is found
        // by tag and a second copy is not stacked on top of it.
        if (savedInstanceState != null) {
            fragment =
                supportFragmentManager.findFragmentByTag(ChatMediaFragment.TAG) as ChatMediaFragment
        }

        chatId = intent?.getStringExtra(EXTRA_CHATID) ?: ""
        // When the chat is unknown, the activity ends before any fragment is committed.
        if (chatStorage.get(chatId) == null) {
            finish()
            return
        }

        // This branch runs on first creation, or whenever the tag lookup left the field null.
        if (fragment == null) {
            fragment = ChatMediaFragment.newInstance(chatId)
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment, fragment!!, ChatMediaFragment.TAG)
                .commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search, menu)
        // Returning true still shows the menu. In that case searchItem can stay null, and then
        // cancelSearch and onSearchCancelled do nothing.
        val item = menu.findItem(R.id.action_search) ?: return true
        searchItem = item
        val searchView = (item.actionView as? SearchView) ?: return true

        // The maximum width lets the expanded search view fill the toolbar, and the IME flag stops
        // the keyboard from taking over the screen in landscape.
        searchView.maxWidth = Int.MAX_VALUE
        searchView.queryHint = searchItem?.title
        searchView.imeOptions = searchView.imeOptions or
                EditorInfo.IME_FLAG_NO_FULLSCREEN

        // the close button is redrawn whenever the query changes
        val searchClose = searchView.findViewById<View>(R.id.search_close_btn)

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // A submit is consumed without further action, because the fragment already gets every
            // text change.
            override fun onQueryTextSubmit(query: String?): Boolean {
                return true
            }

            // For example, "  cat " reaches the fragment as "cat", and null text arrives as an
            // empty string.
            override fun onQueryTextChange(newText: String?): Boolean {
                (fragment as? Searchable)?.onSearchQueryChange(newText?.trim()?.toString() ?: "")
                searchClose?.postInvalidate()
                return true
            }
        })

        searchView.setOnSearchClickListener {
            (fragment as? Searchable)?.onSearchOpen()
        }

        searchView.setOnCloseListener {
            (fragment as? Searchable)?.onSearchClose()
            // Returning false lets the SearchView run its own collapse after the fragment has been
            // told.
            false
        }

        return true
    }

    private fun backPressed() {
        if (cancelSearch()) {
            return
        }

        // the first fragment that consumes the back press stops the handling
        var handled = false
        // Child fragments are asked in fragment-manager order, each called with false.
        for (child in supportFragmentManager.fragments) {
            if ((child is OnBackPressedListener) &&
                child.onBackPressed(false)
            ) {
                handled = true
                break
            }
        }
        if (handled) {
            return
        }

        // no fragment consumed it: leave, opening the main screen if this is the task root
        if (isTaskRoot) {
            MainActivity.start(this)
            finish()
        } else {
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_search -> {
                // nothing to do here, listeners are attached to the SearchView
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Returns true only if an expanded search was collapsed, which the back handler treats as the
     * press being consumed.
     */
    private fun cancelSearch(): Boolean {
        val searchView = searchItem?.actionView as? SearchView
        if (searchView != null && !searchView.isIconified) {
            onSearchCancelled()
            return true
        }
        return false
    }

    override fun onSearchCancelled() {
        val searchView = searchItem?.actionView as? SearchView ?: return
        // Clears the text without submitting it; the query listener then gives the fragment an
        // empty query.
        searchView.setQuery(null, false)
        // Iconifying shrinks the view back to the toolbar icon.
        searchView.isIconified = true
    }

    companion object {
        private const val EXTRA_CHATID = "chatid"

        /**
         * Starts this screen from another activity, storing the chat id under the same extra key
         * that onCreate reads.
         */
        fun show(activity: AppCompatActivity, chatId: String) {
            val intent = Intent(activity, ChatMediaActivity::class.java)
            intent.putExtra(EXTRA_CHATID, chatId)
            activity.startActivity(intent)
        }
    }
}
