/*
 * Lets the user choose a channel type for a chat and returns the choice to the caller. start packs
 * the account and the type value into the intent, and onCreate reads them back to build the
 * editing page. The toolbar's up arrow and the system back action both leave through backPressed,
 * which reports the page's current type. The screen also closes itself whenever ChatStorage shows
 * that the chat is gone or that the user may no longer edit it.
 */
package com.pelmebex.talker.main.details.chat.groups

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.chat.newchat.PageEditChannelType
import ellevio.messenger.Chat
import ellevio.messenger.ChatMemberRole
import ellevio.messenger.ChatPresence
import ellevio.messenger.ChatStorage
import ellevio.messenger.ChatType
import ellevio.ui.elements.PageBase
import ellevio.utils.ActivityWithResult
import ellevio.utils.addOnBackPressed
import ellevio.utils.enableBackAction
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class ChannelTypeEditActivity : AppCompatActivity(), PageBase.Delegate
{
    companion object
    {
        const val ARG_ACCOUNT = "arg1"
        const val ARG_CHAT_TYPE = "arg2"

        fun start(activity: ActivityWithResult, requestId: Int, account: String, chatType: ChatType)
        {
            val i = Intent(activity as Context, ChannelTypeEditActivity::class.java)
                .putExtra(ARG_ACCOUNT, account)
                .putExtra(ARG_CHAT_TYPE, chatType.value)
            activity.startActivityForResult2(i, requestId)
        }
    }

    private val chatsStorage: ChatStorage = Injekt.get()

    private lateinit var toolbar: Toolbar
    private var account: String = ""

    private lateinit var pageEditChannelType: PageEditChannelType

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_channel_type_edit)
        // Cancelled is the default result, so a close triggered by checkChatExists reports no
        // change. Only backPressed replaces it with RESULT_OK.
        setResult(Activity.RESULT_CANCELED)

        toolbar = findViewById(R.id.toolbar)

        account = intent.getStringExtra(ARG_ACCOUNT) ?: ""
        // If the extra is missing, the OPEN_CHANNEL value is used instead. The int written by
        // start is mapped back to a ChatType here.
        val chatType = ChatType.byOrdinal(intent.getIntExtra(ARG_CHAT_TYPE, ChatType.OPEN_CHANNEL.value))

        val viewEditChannelType: ViewGroup = findViewById(R.id.view_edit_channel_type)
        pageEditChannelType = PageEditChannelType(viewEditChannelType, chatType, this)

        setSupportActionBar(toolbar)
        toolbar.enableBackAction(true)

        supportActionBar?.let {
            it.title = getString(pageEditChannelType.title)
            it.setDisplayHomeAsUpEnabled(true)
        }
        toolbar.setNavigationOnClickListener { backPressed() }

        addOnBackPressed { backPressed() }
    }

    private fun backPressed()
    {
        // The chosen type goes back under the same ARG_CHAT_TYPE key that start used for the
        // input. Callers read it from there.
        setResult(Activity.RESULT_OK, Intent().putExtra(ARG_CHAT_TYPE, pageEditChannelType.channelType.value))
        finish()
    }

    override fun onChanging(page: PageBase)
    {
    }

    override fun onDone(page: PageBase)
    {
    }

    private val chatsListener = object : ChatStorage.Listener
    {
        override fun onChatsChanged()
        {
            checkChatExists()
        }

        // Removal and update events re-run the check only for this activity's chat. onChatsChanged
        // re-runs it after any change.
        override fun onChatRemoved(chat: Chat, reason: Int)
        {
            if (chat.chatId == account)
                checkChatExists()
        }

        override fun onChatUpdated(old: Chat, chat: Chat)
        {
            if (chat.chatId == account)
                checkChatExists()
        }
    }

    private fun checkChatExists()
    {
        val chat = chatsStorage[account]
        // The screen closes if the chat is missing, the user was kicked, or the user's own
        // membership is absent or has the plain MEMBER role. Any other role keeps it open.
        val doFinish =
            if (chat == null || chat.presence == ChatPresence.KICKED)
                true
            else
            {
                val memberMe = chat.memberMe
                memberMe == null || memberMe.chatRole == ChatMemberRole.MEMBER
            }

        if (doFinish)
            finish()
    }

    override fun onStart()
    {
        super.onStart()
        // The listener is active only while the activity is started. onResume re-runs the check to
        // cover changes that arrived while it was stopped.
        chatsStorage.addListener(chatsListener)
    }

    override fun onStop()
    {
        chatsStorage.removeListener(chatsListener)
        super.onStop()
    }

    override fun onResume()
    {
        checkChatExists()
        super.onResume()
    }
}
