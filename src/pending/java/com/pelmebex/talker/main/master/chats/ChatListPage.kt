/*
 * Keeps one folder's chat list state (its adapter, saved scroll position and display name) across
 * the times a view binding is attached and detached. attach connects a binding to an adapter. It
 * reuses the current adapter or builds a new one seeded with the fragment's selection and the last
 * saved scroll position. detach drops the adapter, so saveState must run before detach for the
 * position to carry over. The shared listener sets the empty, not-found and loading views from
 * item counts and forwards clicks to the fragment.
 */
package com.pelmebex.talker.main.master.chats

import android.view.View
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import com.pelmebex.talker.databinding.ViewChatListTabBinding
import ellevio.messenger.ChatStorage
import ellevio.messenger.Message
import ellevio.utils.RecyclerViewScrollPosition
import ellevio.utils.saveScrollPosition
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class ChatListPage(
    val fragment: ChatListFragment,
    val folderId: String
) {
    /**
     * Declared before the init block so updateName can read it, since property initializers and
     * init blocks run in declaration order.
     */
    private val chatStorage: ChatStorage = Injekt.get()
    var folderName: String = ""

    init {
        updateName()
    }

    var adapter: ChatListAdapter? = null
        private set

    private var savedScrollPosition: RecyclerViewScrollPosition? = null
    var views: ViewChatListTabBinding? = null

    fun attach(views: ViewChatListTabBinding) {
        this.views = views
        val context = views.root.context

        adapter = adapter
            ?: ChatListAdapter(context, adapterListener, ChatListAdapter.Configuration(folderId, false, true, true, true, true), savedScrollPosition).apply {
                selectedChat = fragment.selectedChat
                selectedMsg = fragment.selectedMsg
            }

        views.chatList.apply {
            // The adapter is set only when it differs, so re-attaching the same binding does not
            // reset the list's adapter.
            if (adapter !== this@ChatListPage.adapter) adapter = this@ChatListPage.adapter

            // A binding that already has a layout manager was set up before, so the layout manager
            // and item animator are configured only once per binding.
            if (layoutManager != null) return

            layoutManager = LinearLayoutManager(context).apply {
                setRecycleChildrenOnDetach(true)
            }

            itemAnimator = null
        }
    }

    fun detach() {
        views?.chatList?.adapter = null
        adapter = null
        views = null
    }

    val adapterListener = object : ChatListAdapter.Listener {
        override fun onListContentChanged(list: ChatListAdapter) {
        }

        // There are three cases: no search, a non-blank query and a blank query. With a query of
        // spaces, zero items and storage not yet initialized, both the no-content stub and the
        // loading indicator become visible.
        override fun onListItemsCountChanged(itemsCount: Int) {
            val binding = views ?: return
            val listAdapter = adapter ?: return

            if (listAdapter.searchQuery == null) {
                binding.notFound.isVisible = false
                binding.noContentStub.isVisible = itemsCount == 0 && chatStorage.initialized
                fragment.loadingIndicator?.isVisible = itemsCount == 0 && !chatStorage.initialized
            } else if (!listAdapter.searchQuery.isNullOrBlank()) {
                binding.notFound.isVisible = itemsCount == 0
                binding.noContentStub.isVisible = false
                fragment.loadingIndicator?.isVisible = false
            } else {
                binding.notFound.isVisible = false
                binding.noContentStub.isVisible = itemsCount == 0
                fragment.loadingIndicator?.isVisible = itemsCount == 0 && !chatStorage.initialized
            }
        }

        override fun onListItemClick(item: ChatListItemViewModel, view: View?) {
            val chat = item.chat
            // Public chats that have not been joined go through openPublicChat. Every other item
            // opens its chat with no target message.
            if (chat != null && chat.isPublicNonJoined) {
                fragment.openPublicChat(item.chatId, chat)
            } else {
                fragment.openChat(item.chatId, null)
            }
        }

        override fun onListItemLongClick(item: ChatListItemViewModel, view: View?): Boolean {
            fragment.showMenuForChat(item)
            return true
        }

        override fun onListFoundItemClick(item: Message, view: View?) {
            views?.chatList?.requestFocus()

            fragment.openChat(item.chatId, item.sid)
        }
    }

    fun saveState() {
        views?.chatList?.let { savedScrollPosition = it.saveScrollPosition() }
    }

    fun updateName() {
        // Falls back to "..." when storage has no folder for this id.
        folderName = chatStorage.folderById(folderId)?.displayName ?: "..."
    }
}
