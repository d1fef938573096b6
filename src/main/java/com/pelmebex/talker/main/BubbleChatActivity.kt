/*
 * Hosts one chat opened from a notification bubble, inside the master-detail layout kept to a
 * single pane. The caller builds the intent with openChatIntent. onCreate reads the chat id, chat
 * type and optional message id back from it, marks that chat's bubble as active in the
 * notification center and shows a ChatFragment beside an empty master fragment. onDestroy clears
 * the same active flag for the stored chat id.
 */
package com.pelmebex.talker.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.pelmebex.talker.databinding.ActivityMasterDetailBinding
import com.pelmebex.talker.main.details.EmptyFragment
import com.pelmebex.talker.main.details.chat.ChatFragment
import ellevio.messenger.ChatType
import ellevio.notifications.notificationCenter
import ellevio.singletons.Log
import ellevio.singletons.Metrica
import ellevio.ui.dialogs.ServiceDialog
import ellevio.ui.elements.Toolbar
import ellevio.utils.enableBackAction
import ellevio.utils.hideKeyboard

class BubbleChatActivity : AppCompatActivity(), MasterDetailsActivity, BubbleActivity {
    private val TAG = BubbleChatActivity::class.java.simpleName

    private lateinit var views: ActivityMasterDetailBinding
    private val navigation = NavigationHost()
    private var emptyFragment = EmptyFragment()
    private var chatId: String? = null

    /**
     * Only stores the flag and logs it; the toolbar's view visibility is not changed here.
     */
    override var detailsToolbarVisible: Boolean = false
        set(value) {
            field = value
            Log.d(TAG, "detailsToolbarVisible = $field")
        }

    override val mainToolbar: Toolbar get() = views.toolbarMain
    override val detailsToolbar: Toolbar get() = views.toolbarDetails

    /**
     * Goes through the normal back handling rather than finishing directly, after hiding the
     * keyboard.
     */
    override fun closeDetails() {
        views.root.hideKeyboard()
        onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val views = ActivityMasterDetailBinding.inflate(layoutInflater)
        setContentView(views.root)
        // Assigned before the chat-id check below, so the finish() override can reach the binding
        // to hide the keyboard.
        this.views = views

        val toolbar = views.toolbarMain as androidx.appcompat.widget.Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        toolbar.enableBackAction(true)

        navigation.configure(this, views.masterPane, views.detailsPane, isTwoPane())

        val chatId = intent.getStringExtra(ARG_CHAT_ID)
        val chatType = intent.getIntExtra(ARG_CHAT_TYPE, ChatType.DEFAULT.value)
                .let { rawType ->  ChatType.byOrdinal(rawType) }
        // A missing message id arrives as -1 and becomes null, so openChatIntent(selectedMsg =
        // null) round-trips to null here.
        val selectedMsg = intent.getLongExtra(ARG_MSG_ID, -1).takeIf { it != -1L }

        if (chatId == null) {
            finish()
            return
        }

        // The field is set only after validation, so an activity closed for a missing id never
        // touches the bubble flag in onDestroy.
        this.chatId = chatId
        notificationCenter.chatNotificationsList.setBubbleIsActive(chatId, true)

        openChat(chatId, chatType, selectedMsg)
    }

    override fun onDestroy() {
        super.onDestroy()
        chatId?.let { notificationCenter.chatNotificationsList.setBubbleIsActive(it, false) }
    }

    override fun finish() {
        views.root.hideKeyboard()
        super.finish()
    }

    override fun enforceDismiss() {
        ServiceDialog.showAndDismiss(context = this)
    }

    /**
     * Always false, so the navigation host is set up as a single pane.
     */
    private fun isTwoPane() = false

    private fun openChat(chatId: String, chatType: ChatType, selectedMsg: Long?) {
        Metrica.reportEvent(Metrica.Events.CHAT_OPEN_IN_BUBBLE)
        val fragment = ChatFragment.newInstance(chatId, chatType, selectedMsg)
        navigation.navigate(emptyFragment, fragment)
    }

    /**
     * The extra keys must match between openChatIntent and onCreate.
     */
    companion object {
        const val ARG_CHAT_ID = "arg1"
        const val ARG_CHAT_TYPE = "arg3"
        const val ARG_MSG_ID = "arg2"

        fun openChatIntent(
            context: Context,
            chatId: String, chatType: ChatType,
            selectedMsg: Long? = null
        ): Intent =
            Intent(context, BubbleChatActivity::class.java)
                .setAction(Intent.ACTION_VIEW)
                .putExtra(ARG_CHAT_ID, chatId)
                .putExtra(ARG_CHAT_TYPE, chatType.value)
                .putExtra(ARG_MSG_ID, selectedMsg ?: -1)
    }
}
