/*
 * Lets the user mute a chat's regular messages, and its mentions and replies, through two
 * switches. The chat id comes from the ARG_ACCOUNT extra, and the screen closes if that chat is
 * missing at creation, later disappears, or marks the user as kicked. Each switch change builds a
 * MuteOptions object and sends it through Chatting.muteChat. Between onStart and onStop a storage
 * listener refreshes the switches through updateState, which also runs on every resume. Mentions
 * and replies always share a single switch.
 */
package com.pelmebex.talker.main.details.chat.groups

import android.content.Intent
import android.os.Bundle

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

import com.pelmebex.talker.databinding.ActivityChatNotificationSettingsBinding

import ellevio.messenger.Chat
import ellevio.messenger.ChatPresence
import ellevio.messenger.ChatStorage
import ellevio.messenger.Chatting
import ellevio.messenger.MuteOptions
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.utils.configureBackNavigation
import ellevio.utils.setEnabledWithAlpha

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class ChatNotificationSettingsActivity : AppCompatActivity() {

    private lateinit var views: ActivityChatNotificationSettingsBinding
    private val chatsStorage: ChatStorage = Injekt.get()
    private val chatting: Chatting = Injekt.get()
    /**
     * This chat id is used for every storage lookup and for every listener filter.
     */
    private var account = ""

    private val chatsListener = object : ChatStorage.Listener {

        override fun onChatRemoved(chat: Chat, reason: Int) {
            // updateState finds the chat gone and closes the screen.
            if (chat.chatId == account) {
                updateState()
            }
        }

        override fun onChatUpdated(old: Chat, new: Chat) {
            if (new.chatId == account) {
                updateState()
            }
        }

        // A bulk change refreshes the screen whatever chat it concerns.
        override fun onChatsChanged() {
            updateState()
        }

    }

    private fun chat() = chatsStorage.get(account)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        account = intent.getStringExtra(ARG_ACCOUNT).orEmpty()

        // Finishing here, before any views are inflated, keeps the lifecycle from reaching onStart
        // and onResume, which would touch the uninflated views.
        if (chat() == null) {
            finish()
            return
        }

        views = ActivityChatNotificationSettingsBinding.inflate(layoutInflater)
        setContentView(views.root)

        adjustActivityInsets(StatusStyle.dark, topBound = views.toolbar, navigationBarStyle = NavigationStyle.light)
        configureBackNavigation(views.toolbar, this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finish()
            }
        })

        // Example: turning notifications off (value false) sends muteMessages true, and the
        // mentions switch's current state sets the other two values. It also enables that switch,
        // matching the rule that updateState applies.
        views.notifications.onChanged { _, value ->
            muteChat(MuteOptions(!value, !views.mentionsAndReplies.state, !views.mentionsAndReplies.state))
            views.mentionsAndReplies.setEnabledWithAlpha(!value)
        }

        // One switch value is sent for both mentions and replies.
        views.mentionsAndReplies.onChanged { _, value ->
            muteChat(MuteOptions(!views.notifications.state, !value, !value))
        }

        updateState()
    }

    override fun onStart() {
        super.onStart()
        chatsStorage.addListener(chatsListener)
    }

    override fun onStop() {
        chatsStorage.removeListener(chatsListener)
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        updateState()
    }

    private fun muteChat(mutes: MuteOptions) {
        val chat = chat() ?: return
        chatting.muteChat(chat.chatId, false, mutes)
    }

    private fun updateState() {
        val chat = chatsStorage.get(account)
        // A kicked presence is handled the same way as a removed chat.
        if (chat == null || chat.presence == ChatPresence.KICKED) {
            finish()
        } else {
            views.notifications.state = !chat.mutes.muteMessages
            // The switch shows on only when mentions and replies are both unmuted.
            views.mentionsAndReplies.state = !chat.mutes.muteMentions && !chat.mutes.muteReplies
            // Mentions and replies are only adjustable while regular messages are muted
            views.mentionsAndReplies.isEnabled = chat.mutes.muteMessages
        }
    }


    companion object {

        /**
         * show() writes the chat id under this key, and onCreate reads it back.
         */
        const val ARG_ACCOUNT = "arg1"

        fun show(activity: AppCompatActivity, account: String) {
            activity.startActivity(Intent(activity, ChatNotificationSettingsActivity::class.java)
                .putExtra(ARG_ACCOUNT, account))
        }

    }

}
