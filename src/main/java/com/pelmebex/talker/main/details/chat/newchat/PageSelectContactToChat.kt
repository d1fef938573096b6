/*
 * Shows the contacts that can be chatted with, headed by two action rows for creating a group or a
 * channel, and passes each tap on to the page's Delegate. The RosterAdapter built in init gets
 * both action rows and this page as its listener, so list taps come back through onListItemClick.
 * A tap on an action row asks the delegate to start creating a group or a channel. A tap on any
 * other row opens a chat with that row's account.
 */
package com.pelmebex.talker.main.details.chat.newchat

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import com.pelmebex.talker.main.master.contacts.RosterAdapter
import ellevio.messenger.FullName
import ellevio.messenger.Status
import ellevio.ui.elements.PageBase
import ellevio.ui.elements.SearchablePageBase
import ellevio.utils.RecyclerViewScrollPosition
import ellevio.utils.hideKeyboard
import ellevio.utils.saveScrollPosition

class PageSelectContactToChat(
        pageView: ViewGroup,
        delegate: Delegate,
        private val context: Context,
        savedScrollPosition: RecyclerViewScrollPosition?
) : SearchablePageBase(delegate), RosterAdapter.Listener {

    companion object {
        @JvmField
        val LAYOUT_ID = R.layout.view_create_chat
    }

    override val id      = ChatPage.SELECT_CONTACT
    override val title   = R.string.new_chat_title

    override val allowNextPage = true

    /**
     * First action row in the list. onListItemClick matches a tap to it by comparing the clicked
     * item with this field, so the two action rows must not compare equal to each other.
     */
    private val createGroupItem =
            RosterAdapter.RosterContactViewModel(
                    modelType       = RosterAdapter.ModelType.ACTION,
                    account         = "",
                    canChat         = true,
                    false,
                    name            = FullName(
                            firstName = context.getString(R.string.create_new_group_command)),
                    "",
                    status          = Status.NO_STATUS,
                    null,
                    actionIcon      = R.drawable.create_chat_new_group)

    /**
     * Second action row; its tap asks for a channel instead of a group.
     */
    private val createChannelItem =
            RosterAdapter.RosterContactViewModel(
                    modelType       = RosterAdapter.ModelType.ACTION,
                    account         = "",
                    canChat         = true,
                    false,
                    name            = FullName(
                            firstName = context.getString(R.string.channel_create_new_command)),
                    "",
                    status          = Status.NO_STATUS,
                    null,
                    actionIcon      = R.drawable.create_new_channel)

    override val adapter: RosterAdapter

    private val recyclerView: RecyclerView

    init {
        // One view serves as the placeholder both for an empty roster and for a search that finds
        // nothing.
        val noItems = pageView.findViewById<View>(R.id.not_found)
        adapter = RosterAdapter(
            context                  = context,
            listener                 = this,
            noItemsStub              = noItems,
            notFoundStub             = noItems,
            leadingActionItems       = listOf(createGroupItem, createChannelItem),
            canChatOnly              = true,
            savedScrollPosition      = savedScrollPosition)

        recyclerView    = pageView.findViewById(R.id.contact_list)
        recyclerView    .setHasFixedSize(true)
        recyclerView    .isNestedScrollingEnabled = false
        // Children are recycled when the list is detached, and item animations are switched off
        // below, so list updates redraw without animation.
        recyclerView    .layoutManager = LinearLayoutManager(context)
                        .apply { recycleChildrenOnDetach = true }
        recyclerView    .itemAnimator = null
        recyclerView    .adapter = adapter
    }

    /**
     * Snapshot of the list's scroll state, of the same type the constructor takes as
     * savedScrollPosition, so the list can be restored when the page is built again.
     */
    val scrollPosition
        get() = saveScrollPosition(recyclerView)

    override fun onListItemClick(item: RosterAdapter.RosterContactViewModel?, view: View?) {
        if(item == null) return
        // The base class stores the delegate under its own type, so it is cast back to this page's
        // Delegate, the type the constructor received.
        with (delegate as Delegate) {
            when (item) {
                createGroupItem ->
                    switchToCreation(asChannel = false)

                createChannelItem ->
                    switchToCreation(asChannel = true)

                else ->
                    switchToChat(item.account)
            }
        }
    }

    /**
     * Hides any soft keyboard that is still showing when this page becomes active.
     */
    override fun onActivated() {
        recyclerView.hideKeyboard()
    }

    /**
     * Detaches the adapter, so the RecyclerView no longer holds a reference to it.
     */
    fun unbind() {
        recyclerView.adapter = null
    }

    /**
     * Callbacks this page needs beyond the base delegate: one starts group or channel creation,
     * the other opens a chat with an account.
     */
    interface Delegate : PageBase.Delegate {
        fun switchToCreation(asChannel: Boolean)

        fun switchToChat(account: String)
    }
}
