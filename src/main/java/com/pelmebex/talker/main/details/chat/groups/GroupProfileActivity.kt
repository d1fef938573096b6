/*
 * Shows the profile screen of a group chat or channel whose id comes from the launching intent,
 * together with serialized ChatOptions. onCreate reads both and registers listeners on chat
 * storage, vcard storage and server toggles; each of them either finishes the screen when the chat
 * is gone or calls updateProfile again. updateProfile reads the current chat from ChatStorage and
 * rebuilds the card sheet, the title and the options menu. Sheet taps open other screens or a
 * per-member dialog. Leave and delete actions go through a confirmation dialog, whose pending
 * action and chat id are saved and restored when the activity is recreated.
 */
package com.pelmebex.talker.main.details.chat.groups

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.pelmebex.talker.R
import com.pelmebex.talker.main.DetailsDialogActivity
import com.pelmebex.talker.main.DialogItem
import com.pelmebex.talker.main.details.chat.media.ChatMediaActivity
import com.pelmebex.talker.main.details.contact.RosterContactViewFragment
import com.pelmebex.talker.main.details.videocalls.ChatEditVksLinkDialog
import kotlinx.serialization.encodeToString
import ellevio.api.myAccount
import ellevio.config
import ellevio.config.BuildType
import ellevio.config.ServerTogglesPreferences
import ellevio.messenger.Chat
import ellevio.messenger.ChatMemberRole
import ellevio.messenger.ChatOptions
import ellevio.messenger.ChatPresence
import ellevio.messenger.ChatStorage
import ellevio.messenger.ChatType
import ellevio.messenger.Chatting
import ellevio.messenger.MuteOptions
import ellevio.messenger.Vcard
import ellevio.messenger.VcardStorage
import ellevio.serialization.json
import ellevio.singletons.Log
import ellevio.ui.RecyclerViewActivity
import ellevio.ui.adapters.CardSheet
import ellevio.ui.adapters.CardSheetAdapter
import ellevio.ui.adapters.CardSheetItem
import ellevio.ui.adapters.GenericCardSheetItem
import ellevio.ui.adapters.setCardSheetAdapter
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.utils.configureBackNavigation
import ellevio.utils.createThemedYesNo
import ellevio.utils.showWhenResumed
import ellevio.utils.showWithClassTag
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * The base activity inflates the given layout and provides `rv`, the list that the card sheet
 * adapter is attached to.
 */
class GroupProfileActivity : RecyclerViewActivity(R.layout.activity_group_profile) {

    companion object {
        private const val CHAT_ID = "chatId"
        private const val CHAT_OPT = "chatOpt"
        /**
         * Keys in the saved-state bundle for a pending confirmation: the chat id and the menu item
         * id of the action.
         */
        private const val STATE_CONFIRM_CHAT_ID = "s1"
        private const val STATE_CONFIRM_ACTION = "s2"

        /**
         * The options travel as a JSON string. onCreate decodes them and falls back to a default
         * ChatOptions if the string is missing or cannot be parsed.
         */
        fun intent(context: Context, chatId: String, options: ChatOptions) = Intent(context, GroupProfileActivity::class.java).also {
            it.putExtra(CHAT_ID, chatId)
            it.putExtra(CHAT_OPT, json.encodeToString(options))
        }
    }


    //region Fields
    private var confirmChatId: String? = null
    /**
     * Holds the R.id of the menu action awaiting confirmation, and 0 when none is pending. It is
     * reset together with confirmChatId whenever the confirmation dialog closes.
     */
    private var confirmAction: Int = 0

    /**
     * Both dialogs are kept so they can be closed from outside. confirmDialog is dismissed when
     * state is saved and rebuilt in onCreate, and memberMenu is dismissed on every profile
     * refresh.
     */
    private var confirmDialog: AlertDialog? = null
    private var memberMenu: AlertDialog? = null

    private val vcardStorage: VcardStorage = Injekt.get()
    private val chatsStorage: ChatStorage = Injekt.get()
    private val chatting: Chatting = Injekt.get()

    private val toolbar: Toolbar get() = findViewById(R.id.toolbar)

    /**
     * Queries storage on every call, so each caller sees the current chat, or null once storage no
     * longer has it.
     */
    private fun chat(): Chat? = chatsStorage.get(chatId)

    /**
     * Stays empty until onCreate reads the intent; an empty id makes the activity finish at once.
     */
    private var chatId: String = ""
    private var chatOptions = ChatOptions()

    //region Adapter
    private val sheetAdapterListener = object : CardSheetAdapter.Listener {
        // Generic rows are told apart by item.id, which holds a string resource id. Member rows
        // are told apart by `action`, the drawable id of the tapped icon, and any other action
        // counts as a tap on the row itself.
        override fun onCardSheetItemClick(sheet: CardSheet, item: CardSheetItem, action: Int, view: View?) {
            if (item is GenericCardSheetItem) {
                when (item.id) {
                    R.string.message_notifications -> {
                        // Notification settings open only for GROUP_CHAT; for any other chat type
                        // the tap does nothing.
                        chat()
                            ?.takeIf { it.type == ChatType.GROUP_CHAT }
                            ?.let {
                                ChatNotificationSettingsActivity.show(this@GroupProfileActivity, chatId)
                            }
                    }
                    R.string.chat_media -> {
                        ChatMediaActivity.show(this@GroupProfileActivity, chatId)
                    }
                    R.string.chat_link -> {
                        ChatLinkDialog.new(chatId).showWithClassTag(this@GroupProfileActivity)
                    }
                    R.string.conferences_create_link_header -> {
                        ChatEditVksLinkDialog.new_(chatId).showWithClassTag(this@GroupProfileActivity)
                    }

                }
            } else {
                if (item is ChatMemberCardSheetItem) {
                    when (action) {
                        R.drawable.group_chat_edit_add_member -> {
                            startActivity(AddGroupMemberActivity.intent(this@GroupProfileActivity, chatId))
                        }
                        R.drawable.group_chat_edit_more -> {
                            // The member menu needs both an anchor view and a member account;
                            // without either, the tap is ignored.
                            if (view != null && item.account != null) {
                                showMemberMenu(view, item.account!!, item.name.toString())
                            }
                        }
                        else -> {
                            if (item.account != null)
                                showMemberDetails(chatId, item.account!!)
                        }
                    }
                }
            }
        }

        // The switch means "notifications on", so the mute flag is its inverse, while mention and
        // reply muting keep their current values. For example, unchecking sends MuteOptions(true,
        // current muteMentions, current muteReplies).
        override fun onCardSheetItemChecked(sheet: CardSheet, item: CardSheetItem, isChecked: Boolean) {
            when (item.id) {
                R.string.message_notifications -> {
                    chat()?.let {
                        chatting.muteChat(chatId, false, MuteOptions(
                            !isChecked,
                            it.mutes.muteMentions,
                            it.mutes.muteReplies
                        ))
                    }
                }
            }

        }
    }
    /**
     * Built with the listener when the activity is constructed. onCreate attaches it to `rv` only
     * after the first updateProfile has filled it.
     */
    private val sheetAdapter = CardSheetAdapter(sheetAdapterListener)

    //endregion

    //region Listeners

    private val chatsListener = object : ChatStorage.Listener {
        // When storage removes the chat shown here, the screen closes instead of showing stale
        // data.
        override fun onChatRemoved(chat: Chat, reason: Int) {
            if (chat.chatId == chatId) {
                finish()
            }
        }

        override fun onChatUpdated(old: Chat, new: Chat) {
            if (new.chatId == chatId) updateProfile()
        }

        // A bulk change carries no chat, so the chat's existence is checked again before deciding
        // between closing and refreshing.
        override fun onChatsChanged() {
            if (chat() == null) finish() else updateProfile()
        }

        // Reuses the update path with the same chat as both old and new, since that path only
        // compares the new chat's id.
        override fun onChatMuteUpdated(chat: Chat) {
            onChatUpdated(chat, chat)
        }
    }

    private val vcardStorageListener = object : VcardStorage.Listener {

        // Refreshes only when the vcard keyed by this chat's id changes.
        override fun onVcardChanged(account: String, oldVcard: Vcard, newVcard: Vcard) {
            if (account == chatId) {
                updateProfile()
            }
        }

    }

    /**
     * The whole profile is rebuilt whatever toggle changed, since the listener ignores both
     * arguments.
     */
    private val togglesListener = ServerTogglesPreferences.Listener { _, _ -> updateProfile() }

    //endregion

    //region Overrides
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The app bar bounds the top inset and the list bounds the bottom one.
        adjustActivityInsets(
            StatusStyle.dark,
            topBound = findViewById(R.id.appbar),
            bottomBound = rv,
            navigationBarStyle = NavigationStyle.settings,
        )

        // Both the toolbar navigation and the system back action simply finish the screen.
        configureBackNavigation(toolbar, this, object: OnBackPressedCallback(true){
            override fun handleOnBackPressed() {
                finish()
            }

        })
        // The title stays empty until updateProfile chooses it from the chat type.
        supportActionBar?.title = null

        // Listeners are registered before the id check, so even an activity that finishes right
        // away has them; onDestroy removes all three.
        vcardStorage.addListener(vcardStorageListener)
        chatsStorage.addListener(chatsListener)
        config.serverToggles.addListener(togglesListener)

        chatId = intent?.extras?.getString(CHAT_ID) ?: ""
        // Returning here skips decoding, the first refresh and the adapter setup.
        if (chatId.isEmpty()) {
            finish()
            return
        }

        // A missing string, an empty string and a decoding failure all end in the default
        // ChatOptions(); only a failure logs a warning.
        chatOptions = intent
            ?.extras
            ?.getString(CHAT_OPT)
            ?.takeIf { it.isNotEmpty() }
            ?.let {
                try {
                    json.decodeFromString<ChatOptions?>(it)
                } catch (e: Exception) {
                    Log.w(ChatOptions::class.java.name, e)
                    if (BuildType.devFeatures.logs.showValidationExceptions) null else null
                }
            } ?: ChatOptions()

        // Fills the sheet before it is attached to the list below.
        updateProfile()
        rv.setCardSheetAdapter(sheetAdapter)

        // onSaveInstanceState dismissed the confirmation dialog, so it is rebuilt here from the
        // saved action and chat id. confirmDialog stores both values again.
        if (savedInstanceState != null) {
            confirmAction = savedInstanceState.getInt(STATE_CONFIRM_ACTION)
            confirmChatId = savedInstanceState.getString(STATE_CONFIRM_CHAT_ID)

            if (confirmChatId != null) confirmDialog(confirmAction, confirmChatId!!)
        }
    }

    override fun onDestroy() {
        config.serverToggles.removeListener(togglesListener)
        chatsStorage.removeListener(chatsListener)
        vcardStorage.removeListener(vcardStorageListener)
        super.onDestroy()
    }

    /**
     * The values are written to the bundle before the dialog is dismissed, because its dismiss
     * listener clears confirmAction and confirmChatId.
     */
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        savedInstanceState.putString(STATE_CONFIRM_CHAT_ID, confirmChatId)
        savedInstanceState.putInt(STATE_CONFIRM_ACTION, confirmAction)
        confirmDialog?.dismiss()
        confirmDialog = null
    }

    /**
     * Does nothing when the chat is missing; the listeners decide separately whether to finish the
     * screen.
     */
    private fun updateProfile() {
        chat()
            ?.also { chat ->

                supportActionBar?.title = when (chat.type) {
                    ChatType.OPEN_CHANNEL, ChatType.CLOSED_CHANNEL -> getString(R.string.channel_profile_title)
                    else -> getString(R.string.group_profile_title)
                }

                // Rebuilds every sheet row from the current chat and the options decoded at
                // launch.
                updateGroupProfileSheet(sheetAdapter, chat, chatOptions)

                // Makes the menu re-run onPrepareOptionsMenu, so visibility follows role and
                // presence changes.
                invalidateOptionsMenu()
                // An open member menu may list a role that is now out of date, so it is closed.
                // After that, an open ChatLinkDialog, found by its class-name tag, is given the
                // new chat.
                memberMenu?.dismiss()

                (supportFragmentManager.findFragmentByTag(ChatLinkDialog::class.java.name) as? ChatLinkDialog)
                    ?.update(chat)
            }
    }

    /**
     * Chat types other than channels and group or web chats get no menu items, but true is still
     * returned.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val chat = chat()
        if (chat == null) return false

        when (chat.type) {
            ChatType.OPEN_CHANNEL, ChatType.CLOSED_CHANNEL -> {
                menuInflater.inflate(R.menu.menu_channel_profile, menu)
            }
            ChatType.GROUP_CHAT, ChatType.WEB_CHAT -> {
                menuInflater.inflate(R.menu.menu_group_profile, menu)
            }
            else -> {}
        }
        return true
    }

    /**
     * Returning false when the chat is missing keeps the menu from being shown.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val chat = chat()
        if (chat == null) return false
        when (chat.type) {
            ChatType.OPEN_CHANNEL, ChatType.CLOSED_CHANNEL -> prepareOptionsForChannel(menu, chat)
            ChatType.GROUP_CHAT, ChatType.WEB_CHAT -> prepareOptionsForGroup(menu, chat)
            else -> {}
        }
        return true
    }

    private fun prepareOptionsForChannel(menu: Menu, chat: Chat) {
        // Any role other than MEMBER counts as admin; without a memberMe entry the user is not an
        // admin.
        val meIsAdmin = chat.memberMe?.let { it.chatRole != ChatMemberRole.MEMBER } ?: false

        menu.findItem(R.id.action_edit)?.isVisible = meIsAdmin
        // Leaving is hidden only when the user is the channel's last admin.
        menu.findItem(R.id.action_leave_channel)?.isVisible = !chat.meIsLastAdmin
        menu.findItem(R.id.action_delete_channel)?.isVisible = meIsAdmin
    }

    private fun prepareOptionsForGroup(menu: Menu, chat: Chat) {
        val meIsAdmin = chat.memberMe?.let { it.chatRole != ChatMemberRole.MEMBER } ?: false

        // In groups, editing needs admin rights and ACTIVE presence. Leaving shows only when
        // ACTIVE and returning only when INACTIVE. Delete is hidden for INVITED and is labelled
        // "delete and exit" only while ACTIVE.
        menu.findItem(R.id.action_edit)?.isVisible = meIsAdmin && chat.presence == ChatPresence.ACTIVE
        menu.findItem(R.id.action_leave)?.isVisible = chat.presence == ChatPresence.ACTIVE

        menu.findItem(R.id.action_return)?.isVisible = chat.presence == ChatPresence.INACTIVE
        menu.findItem(R.id.action_delete_and_exit)?.isVisible = chat.presence != ChatPresence.INVITED
        menu.findItem(R.id.action_delete_and_exit)?.title = resources.getString(if (chat.presence == ChatPresence.ACTIVE) R.string.action_delete_and_exit else R.string.action_delete)
    }

    //endregion


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Edit and return act at once; every leave and delete action goes through confirmDialog
        // first.
        when (item.itemId) {
            R.id.action_edit -> GroupNameActivity.start(this, chatId)
            R.id.action_leave_channel -> confirmDialog(R.id.action_leave_channel, chatId)
            R.id.action_delete_channel -> confirmDialog(R.id.action_delete_channel, chatId)
            R.id.action_leave -> confirmDialog(R.id.action_leave, chatId)
            R.id.action_return -> chatting.enterChat(chatId)
            R.id.action_delete_and_exit -> confirmDialog(R.id.action_delete_and_exit, chatId)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun showMemberDetails(chatId: String, memberAccount: String) {
        // Tapping your own member row opens nothing.
        if (memberAccount == myAccount) return
        val bundle = RosterContactViewFragment.newBundle(account = memberAccount, chatId = chatId)
        DetailsDialogActivity.show(this, DialogItem.ROSTER_CONTACT, bundle)
    }

    /**
     * Nothing is shown if the chat, its member list or this member cannot be found.
     */
    private fun showMemberMenu(anchorView: View, memberAccount: String, title: String) {
        chat()
            ?.takeIf { it.members != null }
            ?.let { chat ->
                chat
                    .members!!
                    .firstOrNull { e -> e.account == memberAccount }
                    ?.let {

                        // The list holds string resource ids, so a tapped index maps back to an
                        // action through arr[which]. For example, an admin in an OPEN_CHANNEL
                        // gives [revoke, kick], and tapping index 0 sets the role to MEMBER. Both
                        // kick labels end in kickFromChat.
                        val arr = arrayOf(
                            if (it.chatRole != ChatMemberRole.MEMBER) R.string.channel_configure_admin_revoke else R.string.channel_configure_admin_grant,
                            when (chat.type) {
                                ChatType.OPEN_CHANNEL -> R.string.channel_configure_kick
                                ChatType.CLOSED_CHANNEL -> R.string.channel_configure_kick
                                else -> R.string.group_profile_delete_from_group
                            })
                        memberMenu = AlertDialog.Builder(anchorView.context)
                            .setTitle(title)
                            .setItems(
                                arr.map { resources.getString(it) }.toTypedArray()
                            ) { _, which ->
                                when (arr[which]) {
                                    R.string.channel_configure_admin_grant -> chatting.changeRole(chatId, memberAccount, ChatMemberRole.ADMIN)
                                    R.string.channel_configure_admin_revoke -> chatting.changeRole(chatId, memberAccount, ChatMemberRole.MEMBER)
                                    R.string.channel_configure_kick -> chatting.kickFromChat(chatId, memberAccount)
                                    R.string.group_profile_delete_from_group -> chatting.kickFromChat(chatId, memberAccount)
                                }
                            }
                            .setOnDismissListener {
                                // Cleared on dismiss, so a later updateProfile does not try to
                                // dismiss a closed dialog.
                                memberMenu = null
                            }
                            .create()

                        memberMenu?.show()
                    }
            }
    }

    /**
     * The action and chat id are stored before the dialog is built, so a save during display can
     * keep them. The message depends on chat type and action, and a pairing not listed returns
     * without showing a dialog.
     */
    private fun confirmDialog(action: Int, chatId: String) {
        val chat = chat()
        if (chat != null) {
            this.confirmAction = action
            this.confirmChatId = chatId
            val messageRes = when (chat.type) {
                ChatType.OPEN_CHANNEL, ChatType.CLOSED_CHANNEL -> {
                    when (confirmAction) {
                        R.id.action_delete_channel -> R.string.channel_delete_confirm
                        R.id.action_leave_channel -> R.string.channel_leave_confirm
                        else -> return
                    }
                }
                else -> {
                    when (confirmAction) {
                        R.id.action_delete_and_exit -> R.string.group_profile_delete_confirm
                        R.id.action_leave -> R.string.group_profile_leave_confirm
                        else -> return
                    }
                }
            }

            // Delete actions get a delete button and leave actions a leave button.
            val buttonRes = when (confirmAction) {
                R.id.action_delete_and_exit, R.id.action_delete_channel -> R.string.btn_delete
                R.id.action_leave, R.id.action_leave_channel -> R.string.action_leave
                else -> return
            }

            confirmDialog = AlertDialog
                .Builder(this)
                .setMessage(messageRes)
                .setNegativeButton(R.string.btn_cancel) { dialog, _ ->
                    dialog.dismiss()
                }
                .setPositiveButton(buttonRes) { dialog, _ ->
                    confirmChatId?.let {
                        // Reads the fields when the button is clicked, so a dialog restored after
                        // recreation still runs the restored action.
                        when (confirmAction) {
                            R.id.action_delete_channel -> chatting.removeChannel(it)
                            R.id.action_leave_channel -> chatting.leaveChannel(it)
                            R.id.action_delete_and_exit -> chatting.removeChat(it)
                            R.id.action_leave -> chatting.leaveChat(it)
                        }
                    }

                    confirmAction = 0
                    confirmChatId = null
                    dialog.dismiss()
                }
                .setOnDismissListener {
                    // This runs for every way the dialog closes, including cancel, back and the
                    // dismiss in onSaveInstanceState, so no pending confirmation survives a closed
                    // dialog.
                    confirmAction = 0
                    confirmChatId = null
                }
                .createThemedYesNo()

            // The dialog is shown only when the chat still exists; otherwise the method leaves all
            // fields unchanged.
            confirmDialog?.show()
        }
    }

}
