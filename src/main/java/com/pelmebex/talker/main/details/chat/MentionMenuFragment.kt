/*
 * Shows a pop-up list of chat members while the user types an @mention, and swaps the typed text
 * for a mention span when a member is picked. A single shared instance lives in the companion
 * object. showIfInMention finds the mention under the caret, creates the instance on first use and
 * passes it the query in configure. The adapter's item count drives show, which fades the menu in
 * or hides it. A click looks up the mention again and calls insertMention, which hides the menu.
 */
package com.pelmebex.talker.main.details.chat

import android.text.Spannable
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.FragmentChatBinding
import com.pelmebex.talker.databinding.MentionMenuBlockBinding
import ellevio.api.myAccount
import ellevio.messenger.Chat
import ellevio.messenger.ChatStorage
import ellevio.messenger.ChatType
import ellevio.messenger.FullName
import ellevio.ui.elements.EditText
import ellevio.ui.elements.spans.MentionSpan

/**
 * Uses the passed chat binding only to find or inflate the mention block, so each instance is tied
 * to that chat view.
 */
class MentionMenuFragment(fragmentView: FragmentChatBinding) {

    companion object {
        private const val MENTION_CHAR = '@'

        private var instance : MentionMenuFragment? = null

        /**
         * Hides the menu and drops the shared instance, so the next showIfInMention binds a new
         * one.
         */
        fun dismiss() {
            instance?.dismiss()
            instance = null
        }

        fun showIfInMention(fragmentView: FragmentChatBinding?, textInput: EditText, chats: ChatStorage, chat: Chat) {
            fragmentView ?: return

            val mentionStartsAt = findMention(textInput)
            if (mentionStartsAt < 0 || !supportsMention(chat)) {
                // Hides the menu but keeps the instance, so the next mention reuses its binding.
                instance?.dismiss()
                return
            }

            if (instance == null)
                instance = MentionMenuFragment(fragmentView)

            instance?.configure(chats, chat.chatId, textInput, mentionStartsAt)
        }

        private fun supportsMention(chat: Chat) : Boolean {
            return chat.type in arrayOf(ChatType.GROUP_CHAT, ChatType.VKS_THREAD, ChatType.THREAD)
        }

        // Position of the mention char that starts the mention under the caret, or -1 if there is none
        private fun findMention(textInput: EditText): Int {
            var mentionStartsAt = -1
            val text: String = textInput.text?.toString() ?: ""

            // A range selection, or a caret at the very start, can never be inside a mention.
            if (textInput.selectionStart != textInput.selectionEnd || textInput.selectionStart < 1)
                return -1

            var spacesFound = false
            // Scans back from the caret. One space is allowed inside the query, so "@John Sm"
            // still matches, but a second space or a line break before any '@' rejects it. Once an
            // '@' is found, the character just before it decides: whitespace, a line break or the
            // start of the text accepts it; another '@' moves the start back; anything else
            // rejects it. For "hi @jo" with the caret at 6, the '@' at 3 follows a space, so 3 is
            // returned. For "a@b" the '@' follows 'a', so -1 is returned.
            for (i in textInput.selectionStart - 1 downTo 0) {
                if (text[i] == MENTION_CHAR) {
                    mentionStartsAt = i
                } else if (text[i] == '\n') {
                    if (mentionStartsAt == i + 1)
                        break
                    mentionStartsAt = -1
                    break
                } else if (text[i].isWhitespace()) {
                    if (mentionStartsAt == i + 1)
                        break
                    if (spacesFound) {
                        mentionStartsAt = -1
                        break
                    } else
                        spacesFound = true
                } else if (mentionStartsAt == i + 1) {
                    mentionStartsAt = -1
                    break
                }
            }

            return mentionStartsAt
        }
    }

    /**
     * Reuses a menu view that is already inflated with id mention_menu, or else inflates the stub,
     * so making a new instance doesn't inflate the block twice.
     */
    private val binding = MentionMenuBlockBinding.bind(fragmentView.root.findViewById<View>(R.id.mention_menu) ?: fragmentView.mentionMenuBlock.inflate())

    init {
        binding.mentionMenuList.setHasFixedSize(true)
        binding.mentionMenuList.isNestedScrollingEnabled = false
        binding.mentionMenuList.layoutManager = LinearLayoutManager(binding.mentionMenuList.context).apply { recycleChildrenOnDetach = true }
        binding.mentionMenuList.itemAnimator = null
    }

    private fun show(show: Boolean) {
        // Parsed as (visibility == VISIBLE) == show, so this returns when the menu is already in
        // the asked-for state.
        if (binding.root.visibility == View.VISIBLE == show)
            return
        if (show) {
            binding.root.alpha = 0.0f
            binding.root.visibility = View.VISIBLE
            binding.root.animate().alpha(1.0f).setDuration(150)
        } else {
            dismiss()
        }
    }

    fun dismiss() {
        binding.root.animation
            ?.let { it.cancel() }
        binding.root.visibility = View.GONE
        binding.root.alpha = 0.0f
        // Clearing the adapter makes the next configure build a new adapter, even for the same
        // chat.
        binding.mentionMenuList.adapter = null
    }

    fun configure(chats: ChatStorage, chatId: String, textInput: EditText, mentionStartsAt: Int) {
        val text = textInput.text ?: return
        val query = text.toString().substring(mentionStartsAt + 1, textInput.selectionStart)
        // The user's own account and every account already held in a MentionSpan are left out of
        // the suggestions.
        val ignoredAccounts = mutableSetOf(myAccount).apply { addAll(text.getSpans(0, text.length, MentionSpan::class.java).map { it.account }) }
        // An adapter for the same chat only gets a new query; a different chat needs a new
        // adapter.
        val adapter = (binding.mentionMenuList.adapter as? MentionMenuAdapter)?.takeIf { it.chatId == chatId }
        if (adapter != null) {
            adapter.updateItems(query, ignoredAccounts)
            return
        }
        binding.mentionMenuList.adapter = MentionMenuAdapter(object : MentionMenuAdapter.Listener {
            override fun onItemsCountChanged(adapter: MentionMenuAdapter) {
                // Events from an adapter that has since been replaced are ignored.
                if (adapter == binding.mentionMenuList.adapter)
                    show(adapter.itemCount > 0)
            }

            override fun onListItemClick(adapter: MentionMenuAdapter, item: MentionMenuAdapter.MemberViewModel?, view: View?) {
                item ?: return
                if (adapter != binding.mentionMenuList.adapter) return
                // The mention is looked up again, because the text or caret may have changed since
                // configure ran.
                val mentionStartsAt_ = findMention(textInput)
                if (mentionStartsAt_ > -1)
                    insertMention(textInput, mentionStartsAt_, item.account, item.name)
            }

        }, ignoredAccounts, query, chatId, chats)
    }

    private fun insertMention(textInput: EditText, mentionStartsAt: Int, account: String, name: FullName) {
        val text = textInput.text ?: return

        val displayName = name.toString().trim()
        // A blank name inserts nothing and leaves the menu open.
        if (displayName.isEmpty())
            return
        // For "hi @jo" (start 3, caret 6) and the name "John Smith", the text becomes "hi John
        // Smith ". The span covers 3..13, so the trailing space is left outside it, and exclusive
        // bounds keep text typed at either edge out of the span.
        text.replace(mentionStartsAt, textInput.selectionStart, "$displayName ")
        text.setSpan(MentionSpan(account, displayName), mentionStartsAt, mentionStartsAt + displayName.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        dismiss()
    }
}
