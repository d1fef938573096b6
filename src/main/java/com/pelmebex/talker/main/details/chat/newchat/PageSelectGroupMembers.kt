/*
 * Lets the user pick several contacts and keeps the picks in two places: a set, and chips at the
 * start of one EditText whose remaining text is the search query. Each chip is a SimpleTextChip
 * span over a single non-breaking space, tagged with its account. The helper methods walk the
 * field one span run at a time to read the chips or the query. A list tap toggles an account and
 * rewrites the chips, deleting a chip in the field removes its account through an input filter,
 * and typed text becomes the adapter's search query. Every selection change goes to the adapter
 * and to the delegate's onChanging.
 */
package com.pelmebex.talker.main.details.chat.newchat

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.core.text.getSpans
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import com.pelmebex.talker.main.master.contacts.RosterAdapter
import ellevio.messenger.VcardStorage
import ellevio.ui.elements.PageBase
import ellevio.ui.elements.SearchablePageBase
import ellevio.ui.elements.spans.SimpleTextChip
import ellevio.utils.RecyclerViewScrollPosition
import ellevio.utils.appendSpanned
import ellevio.utils.hideKeyboard
import ellevio.utils.saveScrollPosition
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class PageSelectGroupMembers(
        pageView:               ViewGroup,
        delegate:               PageBase.Delegate,
        private val context:    Context,
        private val vcards:     VcardStorage,
        savedScrollPosition:    RecyclerViewScrollPosition?,
        selectedList:           List<String>?,
        filterText:             String?,
        canChatOnly:            Boolean,
        excludeAccounts:        Set<String>?
) : SearchablePageBase(delegate), RosterAdapter.Listener {

    companion object {
        @JvmField
        val LAYOUT_ID = R.layout.view_create_group
    }

    override val id = ChatPage.SELECT_MEMBERS
    override val title = R.string.action_add

    /**
     * Accounts currently picked. This set is kept in step with the chips in the filter field and
     * is pushed to the adapter by notifySelectionUpdated.
     */
    private val selected = mutableSetOf<String>()

    override val adapter: RosterAdapter

    private val filter: EditText
    private val recyclerView: RecyclerView

    init {
        val noItems = pageView.findViewById<View>(R.id.not_found)
        adapter = RosterAdapter(
            context                  = context,
            listener                 = this,
            noItemsStub              = noItems,
            notFoundStub             = noItems,
            leadingActionItems       = null,
            canChatOnly              = canChatOnly,
            savedScrollPosition      = savedScrollPosition,
            excludeAccounts          = excludeAccounts)

        adapter         .onSearchOpen()
        filter          = pageView.findViewById(R.id.filter)
        recyclerView    = pageView.findViewById(R.id.members_list)

        // Restores the chips and the query before the input filter and the text watcher are
        // attached, so the filter does not act on this setText and the watcher does not report it.
        if(selectedList != null)
            inflateSelected(selectedList, filterText)

        recyclerView    .setHasFixedSize(true)
        recyclerView    .isNestedScrollingEnabled = false
        recyclerView    .layoutManager = LinearLayoutManager(context)
                        .apply { recycleChildrenOnDetach = true }
        recyclerView    .itemAnimator = null
        recyclerView    .adapter = adapter

        // Guards the chips. Returning null accepts an edit unchanged, and returning an empty
        // string drops the inserted text.
        filter          .filters = arrayOf(object : InputFilter {
            override fun filter(source: CharSequence?, start: Int,
                                end: Int, dest: Spanned?, dstart: Int,
                                dend: Int): CharSequence? {
                dest ?: return null
                // Replacing an empty range with empty text changes nothing.
                if((end - start) == 0 && dstart == dend)
                    return null

                // Insertion: if a chip covers the character at the insertion point, the typed text
                // is dropped. Example: with chips at [0,1) and [1,2), typing at 0 or 1 is dropped
                // and typing at 2 is kept.
                if ((end - start) > 0) {
                    val todelete = dest.getSpans<SimpleTextChip>(start = dstart, end = dstart + 1)
                    if (todelete.isNotEmpty())
                        return ""
                    else return null
                } else {
                    // Deletion: each chip that overlaps the removed range has its account taken
                    // out of the set, and the change is reported once per chip, before the text is
                    // actually removed.
                    for (chip in dest.getSpans<SimpleTextChip>(start = dstart, end = dend)) {
                        selected -= chip.tag
                        notifySelectionUpdated()
                    }
                    return null
                }
            }
        })

        filter          .addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Posted, so the query is read only after the current edit has finished, including
                // the several edits made by updateSelected.
                filter.post {
                    adapter.onSearchQueryChange(unspannedText())
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        filter          .setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                // Next moves on only when at least one account is picked, but the action is
                // consumed either way.
                EditorInfo.IME_ACTION_NEXT -> {
                    if(hasSelected)
                        delegate.onDone(this)
                    true
                }
                else                       -> false
            }
        }

        // Lets the chips wrap onto up to five lines instead of scrolling sideways.
        filter          .setHorizontallyScrolling(false)
        filter          .setMaxLines(5)
    }

    val hasSelected
        get() = selected.size > 0

    /**
     * Accounts in the order their chips appear in the field, not read from the set.
     */
    val selectedList
        get() = selectedInEditor()

    val filterText
        get() = unspannedText()

    val scrollPosition
        get() = saveScrollPosition(recyclerView)

    override val allowNextPage: Boolean
        get() = hasSelected

    override fun onListItemClick(item: RosterAdapter.RosterContactViewModel?,
                                 view: View?) {
        if(item == null) return

        // Toggles the tapped account; updateSelected then rewrites the field to match the set.
        val account = item.account
        if(account in selected) {
            selected.remove(account)
            updateSelected(removedAccount = account)
        } else {
            selected.add(account)
            updateSelected(addedAccount = account)
        }
    }

    /**
     * Splits the text into runs at every span boundary and takes the tag of the first chip in each
     * run. Example: chip A at [0,1), chip B at [1,2) and the query "jo" at [2,4) give the runs
     * [0,1), [1,2) and [2,4), and the list [A, B].
     */
    private fun selectedInEditor(): ArrayList<String> {
        val editable = filter.editableText
        val list = ArrayList<String>()

        var id = 0
        while (id < editable.length) {
            val max = editable.nextSpanTransition(id, editable.length, Any::class.java)
            val span = editable.getSpans<SimpleTextChip>(start = id, end = max)
            if(span.isNotEmpty())
                list += span[0].tag
            id = max
        }
        return list
    }

    /**
     * Rewrites the field after one toggle. It removes the typed query and the chip of the removed
     * account, then appends a chip for the added account, so a tap in the list also clears the
     * search text.
     */
    private fun updateSelected(addedAccount: String? = null,
                               removedAccount: String? = null) {
        val editable = filter.editableText
        var id = 0
        while (id < editable.length) {
            val max = editable.nextSpanTransition(id, editable.length, Any::class.java)
            val span = editable.getSpans<SimpleTextChip>(start = id, end = max)
            // Typed query text and the chip of the removed account are dropped
            if (span.isEmpty() || removedAccount == span[0].tag) {
                // The index stays where it is after a delete, because the text that followed has
                // moved down to id.
                editable.delete(id, max)
            } else {
                id = max
            }
        }

        if(addedAccount != null) {
            // The display name comes from the VcardStorage that Injekt provides, not from the
            // vcards constructor argument.
            val display = Injekt.get<VcardStorage>().vcard(addedAccount).displayName
            editable.appendSpanned("\u00A0",
                    SimpleTextChip(context, tag=addedAccount,
                            text = "$display, "),
                    flags = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        notifySelectionUpdated()
    }

    /**
     * Rebuilds the field from a saved list of picks and a saved query: one chip per account, the
     * query after the chips, and the cursor at the end. Then the set and the adapter are brought
     * in line; the delegate is not notified here.
     */
    private fun inflateSelected(selectedList: List<String>,
                                filterText: String?) {
        val editable = SpannableStringBuilder()
        for(account in selectedList) {
            val display = vcards.vcard(account).displayName
            editable.appendSpanned("\u00A0",
                    SimpleTextChip(context, tag=account,
                            text = "$display, "),
                    flags = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        if(filterText != null)
            editable.append(filterText)
        filter.setText(editable)
        filter.setSelection(filter.length())
        selected += selectedList
        adapter.updateSelection(selected)
        if(filterText != null)
            adapter.onSearchQueryChange(filterText)
    }

    /**
     * Returns the text from the first run that has no chip up to the end of the field, or an empty
     * string when the field holds only chips. Example: a chip at [0,1) followed by "jo" gives
     * "jo".
     */
    private fun unspannedText(): String {
        val editable = filter.editableText
        var id = 0
        while (id < editable.length) {
            val max = editable.nextSpanTransition(id, editable.length, Any::class.java)
            val span = editable.getSpans<SimpleTextChip>(start = id, end = max)
            if(span.isEmpty())
                return editable.subSequence(id, editable.length).toString()
            id = max
        }
        return ""
    }

    /**
     * The one place where a selection change reaches both the adapter and the delegate.
     */
    private fun notifySelectionUpdated() {
        adapter.updateSelection(selected)
        delegate.onChanging(this)
    }

    override fun onActivated() {
        filter.hideKeyboard()
    }

    /**
     * Detaches the adapter, so the RecyclerView no longer holds a reference to it.
     */
    fun unbind() {
        recyclerView.adapter = null
    }

}
