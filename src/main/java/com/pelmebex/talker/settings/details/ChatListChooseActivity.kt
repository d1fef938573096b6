/*
 * Screen for picking a set of chats: it takes starting chat ids from the launching intent and
 * returns the chosen ids as a string array result. The chosen ids live in `selected` and are
 * mirrored twice: as SimpleTextChip spans at the front of the filter field, and as the adapter's
 * selectedChats. Any plain text after the chips is the search query sent to the adapter. List
 * clicks toggle `selected` and rebuild the chips through updateSelected, while deleting a chip in
 * the field drops its id through the input filter. Both paths end in notifySelectionUpdated, which
 * also refreshes the Save item.
 */
package com.pelmebex.talker.settings.details

import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import androidx.core.view.isVisible
import ellevio.ui.dialogs.logged
import ellevio.ui.elements.spans.SimpleTextChip
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.utils.FullWidthDividerItemDecoration
import ellevio.utils.ONCE_CLICK_TIMEOUT
import ellevio.utils.configureBackNavigation
import ellevio.utils.createThemedDangerYesNo
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView
import ellevio.utils.appendSpanned
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class ChatListChooseActivity : androidx.appcompat.app.AppCompatActivity() {

    companion object {

        private const val EXTRA_SELECTED_CHATS = "arg1"
        private const val RESULT_SELECTED_CHATS = "res1"
        private const val STATE_SELECTED_CHATS = "state_selected_chats"
        private const val STATE_FILTER_TEXT = "state_filter_text"

        /**
         * Callers launch with this intent and read the answer through selectedFromActivityResult,
         * which returns null when the result carries no array.
         */
        fun intent(context: android.content.Context, selectedChats: Array<String>): android.content.Intent = android.content.Intent(context, ChatListChooseActivity::class.java)
                .putExtra(EXTRA_SELECTED_CHATS, selectedChats)

        fun selectedFromActivityResult(resultIntent: android.content.Intent) =
            resultIntent.getStringArrayExtra(RESULT_SELECTED_CHATS)
    }

    private lateinit var views: com.pelmebex.talker.databinding.ActivityChatListChooseBinding

    private val vcards: ellevio.messenger.VcardStorage = Injekt.get()

    /**
     * Chat ids currently chosen; chips, adapter and Save state are all refreshed from this set.
     */
    private val selected = mutableSetOf<String>()
    /**
     * Snapshot of the intent's ids, compared with `selected` to enable Save and to decide whether
     * leaving needs confirmation; restoring state does not change it.
     */
    private var initialSelection: Set<String> = emptySet()

    private val adapterListener = object : ChatListChooseAdapter.Listener {

        override fun onListContentChanged(list: ChatListChooseAdapter) {
        }

        override fun onListItemsCountChanged(itemsCount: Int) {
            // The not-found label appears only for an empty result of a non-empty query, so an
            // empty list with no query stays blank.
            views.notFound.isVisible = itemsCount == 0 && !chatListAdapter.searchQuery.isNullOrEmpty()
        }

        override fun onListItemClick(item: com.pelmebex.talker.main.master.chats.ChatListItemViewModel, view: android.view.View?) {
            val chatId = item.chatId
            // remove returns true when the id was present, so one click deselects a chat and the
            // next click selects it again.
            if (selected.remove(chatId)) {
                updateSelected(removedAccount = chatId)
            } else {
                selected.add(chatId)
                updateSelected(addedAccount = chatId)
            }
        }

        override fun onListItemLongClick(item: com.pelmebex.talker.main.master.chats.ChatListItemViewModel, view: android.view.View?) = false
    }

    private var chatListAdapter: ChatListChooseAdapter

    /**
     * Runs at construction, before any views exist; adapterListener must be declared above this
     * block, because property initializers run in order and a later declaration would still be
     * null here.
     */
    init {
        chatListAdapter = ChatListChooseAdapter(this, adapterListener, null).apply {
            onSearchOpen()
        }
    }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)

        views = com.pelmebex.talker.databinding.ActivityChatListChooseBinding.inflate(layoutInflater).also {
            setContentView(it.root)
        }

        adjustActivityInsets(StatusStyle.dark, views.chatList, views.toolbar, views.chatList, navigationBarStyle = NavigationStyle.light)

        views.toolbar.configureBackNavigation(this, object : androidx.activity.OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                confirmAndDismiss()
            }
        })

        // Rebuilt from the intent each time onCreate runs; onRestoreInstanceState later replaces
        // it with the saved set if there is one.
        selected.clear()
        val initialSelectedFromArgs = intent.getStringArrayExtra(EXTRA_SELECTED_CHATS)
        if (initialSelectedFromArgs != null) {
            selected.addAll(initialSelectedFromArgs)
        }
        // toSet makes a copy, so later edits to `selected` don't move the baseline.
        initialSelection = selected.toSet()

        views.chatList.apply {
            adapter = chatListAdapter
            addItemDecoration(FullWidthDividerItemDecoration(context))
            setHasFixedSize(true)
            itemAnimator = null
            isNestedScrollingEnabled = false
            layoutManager = androidx.recyclerview.widget.LinearLayoutManager(context).apply {
                recycleChildrenOnDetach = true
            }
        }

        views.filter.apply {

            // Keeps the chips intact as a prefix: typing where a chip sits is rejected, and
            // deleting text that covers chips unselects their chats.
            filters = arrayOf(object : android.text.InputFilter {
                override fun filter(source: CharSequence?, start: Int, end: Int, dest: android.text.Spanned?, dstart: Int, dend: Int): CharSequence? {
                    if (dest == null) {
                        return null
                    }

                    val count = end - start
                    // Nothing is inserted and nothing is removed, so there is nothing to guard.
                    if (count == 0 && dstart == dend) {
                        return null
                    }

                    if (count > 0) {
                        // trying to insert characters
                        val span = dest.getSpans(dstart, dstart + 1, SimpleTextChip::class.java)
                        // An empty result drops the typed characters; with chips at [0,1) and
                        // [1,2), typing at 0 or 1 is refused, while typing at 2 is accepted.
                        if (span.isNotEmpty()) {
                            return ""
                        }
                    } else {
                        // trying to delete characters
                        val spans = dest.getSpans(dstart, dend, SimpleTextChip::class.java)
                        for (s in spans) {
                            // Each chip is built from a chat id in updateSelected or
                            // inflateSelected, and that id is removed here.
                            selected.remove(s.tag)

                            // deleted spanned area should be repainted
                            notifySelectionUpdated()
                        }
                    }

                    return null // no change, insert the source
                }
            })

            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    // The adapter receives only the plain text after the chips, never the chip
                    // characters.
                    post {
                        chatListAdapter.onSearchQueryChange(unspannedText())
                    }
                }
            })

            setHorizontallyScrolling(false)
            maxLines = 5
        }

        // Chips are built only after the filter and the watcher are attached, so this initial text
        // also reaches the watcher, which sends the empty query.
        if (initialSelectedFromArgs != null) {
            inflateSelected(initialSelectedFromArgs, null)
        }
    }

    override fun onSaveInstanceState(outState: android.os.Bundle) {
        super.onSaveInstanceState(outState)
        // Ids and the typed query are saved separately, because chips are rebuilt from ids on
        // restore.
        outState.putStringArray(STATE_SELECTED_CHATS, selected.toTypedArray())
        outState.putString(STATE_FILTER_TEXT, unspannedText())
    }

    override fun onRestoreInstanceState(savedInstanceState: android.os.Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Without saved ids, the state set up by onCreate is kept.
        val savedSelected = savedInstanceState.getStringArray(STATE_SELECTED_CHATS) ?: return
        // Cleared first because inflateSelected adds to the set rather than replacing it.
        selected.clear()
        inflateSelected(savedSelected, savedInstanceState.getString(STATE_FILTER_TEXT))
        // inflateSelected updates the adapter but not the menu, so this call refreshes Save too.
        notifySelectionUpdated()
    }

    override fun onCreateOptionsMenu(menu: android.view.Menu): Boolean {
        menu.clear()

        menu.add(com.pelmebex.talker.R.string.action_save).apply {
            // Evaluated on each invalidateOptionsMenu, so Save is enabled only while the selection
            // differs from the intent's; set equality ignores order.
            isEnabled = initialSelection != selected
            setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS)

            setOnMenuItemClickListener {
                // ignore repeated clicks on the same item within the timeout
                val identityHashCode = System.identityHashCode(it)
                if (setOnClickOnceListener_lastView == identityHashCode
                    && SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT) {
                    return@setOnMenuItemClickListener false
                }
                setOnClickOnceListener_lastView = identityHashCode
                setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
                dismissWithResult()
                return@setOnMenuItemClickListener true
            }
        }

        return true
    }

    override fun onOptionsItemSelected(item: android.view.MenuItem): Boolean {
        // The toolbar's home item and the back callback both route to confirmAndDismiss.
        if (item.itemId == android.R.id.home) {
            confirmAndDismiss()
            return true
        } else {
            return super.onOptionsItemSelected(item)
        }
    }

    private fun confirmAndDismiss() {
        // Leaves at once when nothing changed; otherwise it asks first, and only the reset button
        // finishes, without setting a result.
        if (initialSelection == selected) {
            finish()
        } else {
            createThemedDangerYesNo(
                androidx.appcompat.app.AlertDialog.Builder(this).logged
                    .setMessage(com.pelmebex.talker.R.string.dismiss_unsaved_confirmation)
                    .setNegativeButton(com.pelmebex.talker.R.string.action_stay) { dialog, which ->
                        dialog.dismiss()
                    }
                    .setPositiveButton(com.pelmebex.talker.R.string.action_reset) { dialog, which ->
                        dialog.dismiss()
                        finish()
                    }
            ).show()
        }
    }

    private fun dismissWithResult() {
        setResult(android.app.Activity.RESULT_OK, android.content.Intent()
                .putExtra(RESULT_SELECTED_CHATS, chatListAdapter.selectedChats?.toTypedArray()))
        finish()
    }

    private fun selectedInEditor(): ArrayList<String> {
        val editable = views.filter.editableText
        val result = ArrayList<String>()

        var start = 0
        val length = editable.length
        while (start < length) {
            val end = editable.nextSpanTransition(start, length, Any::class.java)
            val spans = editable.getSpans(start, end, SimpleTextChip::class.java)
            if (spans.isNotEmpty()) {
                result.add(spans[0].tag)
            }
            start = end
        }

        return result
    }

    @android.annotation.SuppressLint("SetTextI18n")
    private fun updateSelected(addedAccount: String? = null, removedAccount: String? = null) {
        var editable = views.filter.editableText
        var start = 0
        var length = editable.length
        // Walks the field one span range at a time, deleting every range without a chip (the typed
        // query) and the chip of removedAccount. A deletion shrinks the text, so start stays put
        // and length is reread. Example: chips A and B followed by "jo", removing A: [0,1) A is
        // deleted, [0,1) B is kept, [1,3) "jo" is deleted, leaving only B. Each list click
        // therefore clears the query.
        while (start < length) {
            val end = editable.nextSpanTransition(start, length, Any::class.java)
            val item = editable.getSpans(start, end, SimpleTextChip::class.java)
            if (item.isEmpty() || removedAccount == item[0].tag) {
                editable.delete(start, end)
                length = editable.length
            } else {
                start = end
            }
        }

        if (addedAccount != null) {
            // The new chip is a non-breaking space carrying a SimpleTextChip built from the chat
            // id and its display name followed by a comma.
            editable.appendSpanned(
                "\u00A0", SimpleTextChip(this, addedAccount,
                vcards.vcard(addedAccount).displayName.toString() + ", "),
                android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        notifySelectionUpdated()
    }

    @android.annotation.SuppressLint("SetTextI18n")
    private fun inflateSelected(selectedList: Array<String>, filterText: String?) {
        // Builds the chips and the query into a fresh builder and sets them in one go, with the
        // cursor at the end so typing continues the query.
        val editable = android.text.SpannableStringBuilder()

        for (account in selectedList) {
            editable.appendSpanned(
                "\u00A0", SimpleTextChip(this, account,
                vcards.vcard(account).displayName.toString() + ", "),
                android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        if (filterText != null) {
            editable.append(filterText)
        }

        views.filter.setText(editable)
        views.filter.setSelection(views.filter.length())

        // Adds to `selected` rather than replacing it; onRestoreInstanceState clears the set
        // first.
        selected.addAll(selectedList)
        chatListAdapter.selectedChats = selected.toSet()

        if (filterText != null) {
            // The query is sent directly here, as well as through the watcher's posted call.
            chatListAdapter.onSearchQueryChange(filterText)
        }
    }

    private fun unspannedText(): String {
        val editable = views.filter.editableText
        var start = 0
        val length = editable.length
        // Chips are kept ahead of the typed text, so the query is everything from the first range
        // without a chip to the end. For chips A and B followed by "jo", ranges [0,1) and [1,2)
        // are skipped and "jo" is returned; a field holding only chips gives an empty string.
        while (start < length) {
            val end = editable.nextSpanTransition(start, length, Any::class.java)
            val item = editable.getSpans(start, end, SimpleTextChip::class.java)
            if (item.isEmpty()) {
                return editable.subSequence(start, editable.length).toString()
            } else {
                start = end
                continue
            }
        }

        return ""
    }

    private fun notifySelectionUpdated() {
        invalidateOptionsMenu()
        // Passes a copy, so later changes to `selected` reach the adapter only through this call.
        chatListAdapter.selectedChats = selected.toSet()
    }
}
