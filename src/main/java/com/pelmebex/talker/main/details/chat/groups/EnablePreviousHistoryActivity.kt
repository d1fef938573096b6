/*
 * Lets an admin-level user of a chat switch whether new members can see earlier chat history,
 * using two options backed by one local flag. The launcher passes the chat id and the current
 * setting as intent extras. A tap on either option updates the flag, reports a metric, sends the
 * change through Chatting and redraws both options. While the screen is started, a ChatStorage
 * listener watches the chat, and the screen closes once the user can no longer manage it.
 */
package com.pelmebex.talker.main.details.chat.groups

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import androidx.appcompat.app.AppCompatActivity
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ActivityEnablePreviousHistoryBinding
import ellevio.messenger.Chat
import ellevio.messenger.ChatMemberRole
import ellevio.messenger.ChatPresence
import ellevio.messenger.ChatStorage
import ellevio.messenger.Chatting
import ellevio.singletons.Metrica
import ellevio.ui.helpers.setCheckedWithoutUncheckAnimation
import ellevio.utils.ONCE_CLICK_TIMEOUT
import ellevio.utils.enableBackAction
import ellevio.utils.setNavigationAsBack
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class EnablePreviousHistoryActivity : AppCompatActivity() {
    private lateinit var binding: ActivityEnablePreviousHistoryBinding
    private val chatsStorage: ChatStorage = Injekt.get()
    private val chatting: Chatting = Injekt.get()
    /**
     * Seeded from the intent extra and then changed only by changeSetting, so it can differ from
     * the value stored in the chat.
     */
    private var showPreviousHistory = false
    /**
     * Chat id used both for the chatsStorage lookup and for the visibility request; it falls back
     * to an empty string when the extra is absent.
     */
    private var account = ""

    companion object {
        const val ARG_ACCOUNT = "arg1"
        const val ARG_SHOW_PREVIOUS_HISTORY = "arg2"
        fun show(activity: AppCompatActivity, account: String, showPreviousHistory: Boolean) {
            activity.startActivity(Intent(activity, EnablePreviousHistoryActivity::class.java)
                .putExtra(ARG_ACCOUNT, account)
                .putExtra(ARG_SHOW_PREVIOUS_HISTORY, showPreviousHistory))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEnablePreviousHistoryBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toolbar.apply {
            setSupportActionBar(this)
            enableBackAction(true)
            setNavigationAsBack(this@EnablePreviousHistoryActivity)
        }

        supportActionBar?.apply {
            setTitle(R.string.history_visibility)
            setDisplayHomeAsUpEnabled(true)
        }

        // Ignore repeated clicks on the same view within ONCE_CLICK_TIMEOUT
        binding.buttonHidden.setOnClickListener { view ->
            val identityHashCode = System.identityHashCode(view)
            // The last view and last click time are shared top-level variables, so the timeout
            // only blocks repeats on the same view identity: tapping Hidden and then Visible right
            // away still goes through.
            if (setOnClickOnceListener_lastView == identityHashCode &&
                SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT) {
                return@setOnClickListener
            }
            setOnClickOnceListener_lastView = identityHashCode
            setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
            changeSetting(false)
        }

        binding.buttonVisible.setOnClickListener { view ->
            val identityHashCode = System.identityHashCode(view)
            if (setOnClickOnceListener_lastView == identityHashCode &&
                SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT) {
                return@setOnClickListener
            }
            setOnClickOnceListener_lastView = identityHashCode
            setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
            changeSetting(true)
        }

        account = intent.getStringExtra(ARG_ACCOUNT) ?: ""
        showPreviousHistory = intent.getBooleanExtra(ARG_SHOW_PREVIOUS_HISTORY, false)
        updateUI()
    }

    /**
     * onChatsChanged always re-checks, while the update and remove callbacks re-check only when
     * the event concerns this chat.
     */
    private val chatsListener = object : ChatStorage.Listener {
        override fun onChatsChanged() = checkChatExists()
        override fun onChatUpdated(old: Chat, new: Chat) {
            if(new.chatId == account) checkChatExists()
        }
        override fun onChatRemoved(chat: Chat, reason: Int) {
            if(chat.chatId == account) checkChatExists()
        }
    }

    override fun onStart() {
        super.onStart()
        // The listener is registered only between onStart and onStop, so changes made while
        // stopped are caught by the check in onResume.
        chatsStorage.addListener(chatsListener)
    }

    override fun onStop() {
        chatsStorage.removeListener(chatsListener)
        super.onStop()
    }

    override fun onResume() {
        checkChatExists()
        super.onResume()
    }

    private fun changeSetting(visible: Boolean) {
        // Tapping the option that is already selected sends no request and reports no metric.
        if(visible == showPreviousHistory) return
        showPreviousHistory = visible
        Metrica.reportEvent(if(showPreviousHistory) Metrica.Events.CHAT_HISTORY_VISIBILITY_ON else Metrica.Events.CHAT_HISTORY_VISIBILITY_OFF)
        chatting.changeHistoryVisibility(account, showPreviousHistory)
        // The options are redrawn from the local flag as soon as the request is issued; the call's
        // result is not used.
        updateUI()
    }

    private fun updateUI() {
        // The two options always receive opposite values, so exactly one of them is checked.
        binding.optionHidden.setCheckedWithoutUncheckAnimation(!showPreviousHistory)
        binding.optionVisible.setCheckedWithoutUncheckAnimation(showPreviousHistory)
    }

    // Close the screen unless the chat exists and the current user holds a role above a plain member
    private fun checkChatExists() {
        val chat = chatsStorage[account]
        // For example, a chat whose memberMe role is MEMBER closes the screen, and so does a
        // missing memberMe; any other role keeps it open unless the user was kicked.
        if (chat == null || chat.presence == ChatPresence.KICKED || chat.memberMe.let { it == null || it.chatRole == ChatMemberRole.MEMBER }) {
            finish()
        }
    }
}
