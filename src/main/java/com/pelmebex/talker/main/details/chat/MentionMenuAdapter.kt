/*
 * Shows the members of one chat as a mention list in a RecyclerView, filtered by a search string
 * and an excluded-account set. Attaching to a RecyclerView registers listeners on the chat, vcard,
 * status and settings storages and starts a load. Each load builds and sorts member view models in
 * `async`, then on `uiThread` stores them and re-applies the search filter. Filtering replaces
 * `filtered`, sends range notifications from the old count and reports count changes to
 * `Listener`. View holders hold an avatar binding from `Avatars` only while they are attached to
 * the window.
 */
package com.pelmebex.talker.main.details.chat

import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import ellevio.settings
import ellevio.messenger.AppSettings
import ellevio.messenger.AvatarSize
import ellevio.messenger.AvatarType
import ellevio.messenger.Avatars
import ellevio.messenger.Chat
import ellevio.messenger.ChatMember
import ellevio.messenger.ChatStorage
import ellevio.messenger.FullName
import ellevio.messenger.Status
import ellevio.messenger.StatusStorage
import ellevio.messenger.Vcard
import ellevio.messenger.VcardStorage
import ellevio.ui.avatar.MaterialAvatarView
import ellevio.ui.helpers.toLocalizedString
import ellevio.utils.ONCE_CLICK_SHORT_TIMEOUT
import ellevio.utils.async
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView
import ellevio.utils.uiThread
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get
import kotlin.math.min

/**
 * `excludeAccounts` and `searchQuery` hold the starting state; `updateItems(search, exclude)`
 * replaces them later.
 */
class MentionMenuAdapter(
    private val listener: Listener,
    private var excludeAccounts: Set<String>,
    private var searchQuery: String,
    val chatId: String,
    private val chats: ChatStorage,
    private val vcards: VcardStorage = Injekt.get(),
    private val statuses: StatusStorage = Injekt.get(),
    private val avatars: Avatars = Injekt.get()
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds the vcard name, avatar URI and status as they were at load time; they change only when
     * the next load runs.
     */
    data class MemberViewModel(
        val account: String,
        val name: FullName,
        val avatarUri: String,
        val status: Status
    )

    interface Listener {
        /**
         * `item` is null when the clicked holder was bound without a member.
         */
        fun onListItemClick(adapter: MentionMenuAdapter, item: MemberViewModel?, view: View?)
        /**
         * Called only when the visible count after filtering differs from the count before it.
         */
        fun onItemsCountChanged(adapter: MentionMenuAdapter)
    }

    private var recyclerView: RecyclerView? = null
    /**
     * The full list after exclusion and sorting; `filtered` is the part that is shown, and
     * `itemCount` is its size.
     */
    private var items: List<MemberViewModel> = emptyList()
    private var filtered: List<MemberViewModel> = emptyList()
    @Suppress("DEPRECATION")
    private val appSettingsListener = object : AppSettings.Listener {
        override fun onChanged(new: AppSettings) {
            updateItems()
        }
    }

    private val vcardListener = object : VcardStorage.Listener {
        override fun onVcardChanged(
            account: String,
            oldVcard: Vcard,
            newVcard: Vcard
        ) {
            // Reloads only when the changed account is a member of this chat.
            if (chats.get(chatId)?.members?.any { it.account == account } == true) {
                updateItems()
            }
        }
    }
    private val statusListener = object : StatusStorage.Listener {
        override fun onStatusChanged(account: String, status: Status) {
            // Reloads only for accounts already in the loaded list, so excluded or unnamed members
            // cause no reload.
            if (items.firstOrNull { it.account == account } != null) {
                updateItems()
            }
        }
    }
    private val chatsListener = object : ChatStorage.Listener {
        override fun onChatUpdated(old: Chat, chat: Chat) {
            if (chat.chatId == chatId) {
                updateItems()
            }
        }

        // Reloads for any change, whatever the chat.
        override fun onChatsChanged() {
            updateItems()
        }
    }

    /**
     * A changed exclude set forces a full reload that also applies `search`. A changed search
     * alone re-filters the loaded list in memory. If neither changed, nothing happens; for
     * example, the same set with "an" after "a" only re-filters.
     */
    fun updateItems(search: String, exclude: Set<String>) {
        if (exclude != excludeAccounts) {
            searchQuery = search
            excludeAccounts = exclude
            updateItems()
        } else if (search != searchQuery) {
            onSearchQueryChange(search)
        }

    }

    private fun toViewModel(member: ChatMember): MemberViewModel? {
        val vcard = vcards.vcardOrNull(member.account)
        // Members with no vcard, or whose display name has no non-empty part, are left out of the
        // list.
        if (vcard == null || vcard.displayName.firstNonempty.isEmpty()) return null
        return MemberViewModel(
            member.account,
            vcard.displayName,
            vcard.avatarUri,
            statuses.get(member.account)
        )

    }

    /**
     * The chat is read on the calling thread, but `excludeAccounts` is read inside `async`, so the
     * set in force when the task runs is the one used.
     */
    private fun updateItems() {
        val chat = chats.get(chatId)
        val itemsToLoad = chat?.members ?: emptyList()
        async {
            val members = itemsToLoad.mapNotNull {
                if (it.account in excludeAccounts) return@mapNotNull null
                toViewModel(it)
            }
            val sortByFirstName = settings.sortByFirstName
            // The sort follows the `sortByFirstName` setting, which is why a settings change
            // triggers a reload.
            val items = members.sortedWith(Comparator { op1, op2 ->
                op1.name.compareTo(op2.name, sortByFirstName)
            })
            // `items` is set and the filter is applied on the UI thread, so the adapter data
            // changes on the same thread that sends its notifications.
            uiThread {
                this@MentionMenuAdapter.items = items
                onSearchQueryChange(searchQuery)
            }
        }
    }

    private fun onSearchQueryChange(query: String) {
        // The count is captured before `filtered` changes, because `itemCount` reads `filtered`.
        val oldCount = itemCount
        searchQuery = query
        // A blank query shows every item; otherwise the trimmed query is matched as a
        // case-insensitive substring of the full name.
        filtered = if (query.isBlank()) items
        else items.filter {
            it.name.toString().contains(query.trim(), true)
        }
        notifyDataSetChanged(oldCount)
    }

    /**
     * Example: going from 5 to 3 items marks rows 0–2 as changed and removes 2 rows from position
     * 3. Going from 2 to 4 marks rows 0–1 as changed and inserts 2 rows at position 2. When the
     * counts are equal, the removal covers zero rows.
     */
    private fun notifyDataSetChanged(oldItemsCount: Int) {
        val itemsCount = itemCount
        val added = itemsCount - oldItemsCount
        if (oldItemsCount > 0 && itemsCount > 0) {
            notifyItemRangeChanged(0, min(oldItemsCount, itemsCount))
        }
        if (added > 0) {
            notifyItemRangeInserted(oldItemsCount, added)
        } else {
            notifyItemRangeRemoved(itemsCount, -added)
        }
        // An empty result also gets a full data-set change after the range calls.
        if (itemsCount == 0) {
            notifyDataSetChanged()
        }
        if (oldItemsCount != itemCount) {
            recyclerView?.requestLayout()
            listener.onItemsCountChanged(this)
        }
    }

    /**
     * Storage listeners are live only while the adapter is attached, and each attach triggers a
     * fresh load.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        this.recyclerView = recyclerView

        chats.addListener(chatsListener)
        vcards.addListener(vcardListener)
        statuses.addListener(statusListener)
        settings.notifier.addListener(appSettingsListener)
        updateItems()
    }

    /**
     * Removes the same four listeners that attach added, so a detached adapter receives no more
     * reloads.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        settings.notifier.removeListener(appSettingsListener)
        statuses.removeListener(statusListener)
        vcards.removeListener(vcardListener)
        chats.removeListener(chatsListener)

        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):
            RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.view_mention_menu_item,
            parent,
            false
        )
        return ViewHolder(view)
    }

    /**
     * Avatars are bound only while a holder's view is on the window and released when it leaves.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        (holder as? ViewHolder)?.attach()
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        (holder as? ViewHolder)?.detach()
    }

    override fun getItemCount(): Int {
        return filtered.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Positions outside `filtered` are skipped, so a stale position does not index past the
        // list.
        if (position in filtered.indices) {
            (holder as? ViewHolder)?.bind(filtered[position])
        }

    }

    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        private val name = itemView.findViewById<TextView>(R.id.name)
        private val status = itemView.findViewById<TextView>(R.id.status)
        private val avatar = itemView.findViewById<MaterialAvatarView>(R.id.avatar)
        private var item: MemberViewModel? = null
        /**
         * -1 means no binding is active; any other value is the handle returned by
         * `bindAvatarToView`.
         */
        private var avatarBinding = -1L

        init {
            view.setOnClickListener {
                // The click timing uses shared globals, so a recent click on any other view using
                // them can suppress this one.
                setOnClickOnceListener_lastView = 0
                // Ignore clicks that come within the short once-click timeout of the previous one
                if (SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_SHORT_TIMEOUT) {
                    return@setOnClickListener
                }
                // Records the time of this click so the next one inside the timeout is dropped.
                setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
                listener.onListItemClick(this@MentionMenuAdapter, item, it)
            }
        }

        /**
         * The old binding is released before `item` changes, so it is never left tied to the
         * previous member.
         */
        fun bind(contact: MemberViewModel?) {
            unbindAvatar()
            item = contact
            name.text = contact?.name?.toString()?.trim()
            status.text = item?.status?.toLocalizedString()
            status.visibility = View.VISIBLE
            avatar.background = null
            bindAvatar()
        }

        fun attach() {
            bindAvatar()
        }

        fun detach() {
            unbindAvatar()
        }

        /**
         * Binds only when no binding is active and an item is set, so calling `attach` after
         * `bind` does not bind twice.
         */
        private fun bindAvatar() {
            if (avatarBinding == -1L) {
                val item = item ?: return
                val type = AvatarType.CONTACT
                val size = AvatarSize.GROUP_PROFILE_MEMBER
                avatarBinding = avatars.bindAvatarToView(
                    item.account,
                    type,
                    size,
                    avatar,
                    item.avatarUri,
                    item.name
                )
            }
        }

        /**
         * The image and background are cleared even when no binding is active, so a recycled view
         * never shows the previous avatar.
         */
        private fun unbindAvatar() {
            if (avatarBinding != -1L) {
                avatars.unbindAvatar(avatarBinding)
                avatarBinding = -1L
            }
            avatar.setImageDrawable(null)
            avatar.background = null
        }

    }
}
