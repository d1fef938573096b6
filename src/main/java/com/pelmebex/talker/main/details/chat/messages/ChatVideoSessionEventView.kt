/*
 * Shows a video session event and keeps it in step with the live session list. bind stores the
 * event's callSid, wires the join and long-press handlers, registers a listener on
 * ChatVideoSessions and fires it once. updateSession then switches between the started and ended
 * looks. unbind must run before the holder is reused, because it removes the listener and resets
 * the handlers and the callSid that the listener reads.
 */
package com.pelmebex.talker.main.details.chat.messages

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.chat.MessagesAdapter
import ellevio.mango.vkcalls.ChatVideoSession
import ellevio.mango.vkcalls.ChatVideoSessions
import ellevio.messenger.Message
import ellevio.messenger.chatVideoSessionEvent
import ellevio.singletons.Clock
import ellevio.utils.enableView
import ellevio.utils.setOnClickOnceListener
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

// Chat event about a video session, showing whether the session is still going on.
class ChatVideoSessionEventView(itemView: View, adapter: MessagesAdapter) :
    BaseChatEntityView<Message>(itemView, adapter) {

    companion object {
        @JvmField
        val LAYOUT_ID = R.layout.view_chat_video_session_event
    }

    private val title: TextView = itemView.findViewById(R.id.title)
    private val action: TextView = itemView.findViewById(R.id.action)
    private val timestamp: TextView = itemView.findViewById(R.id.timestamp)
    private val videoIcon: ImageView = itemView.findViewById(R.id.videoIcon)
    private val eventVideoCall: View = itemView.findViewById(R.id.eventVideoCall)

    private var callSid: Long? = null

    /**
     * Looks up the session by whatever callSid is set when the listener fires; with callSid null
     * it passes null and shows the ended state.
     */
    private val chatVideoSessionListener: ChatVideoSessions.Listener = ChatVideoSessions.Listener {
        val ongoingSession = callSid?.let { chatVideoSessions.getByCallSid(it) }
        updateSession(ongoingSession)
    }

    /**
     * Fetched from Injekt on every access rather than held in a field.
     */
    private val chatVideoSessions: ChatVideoSessions
        get() = Injekt.get()

    override fun bind(item: Message, position: Int) {
        // Removes the listener and handlers left by a previous bind, so a recycled holder never
        // listens twice. When the event has no callSid, the holder shows the ended state with the
        // action disabled.
        unbind(false)

        val eventCallSid = item.chatVideoSessionEvent?.callSid
        if (eventCallSid != null) {
            callSid = eventCallSid
            action.setOnClickOnceListener {
                adapter.internalListener.onListItemActionClick(item, it, R.id.join)
                action.isClickable = false
                action.isClickable = true
            }
            // Forwards the long press only when the event has a join URL; otherwise it returns
            // true, so the press is consumed with no action.
            eventVideoCall.setOnLongClickListener { view ->
                item.chatVideoSessionEvent?.vksCallId()?.joinUrl?.let {
                    adapter.internalListener.onListItemLongClick(item, view)
                } ?: true
            }
            timestamp.text = Clock.formatChatMessageTime(item.stime)
            title.setText(R.string.videocall_button_ended)
            action.setText(R.string.video_session_open_details)

            videoIcon.imageTintList = ContextCompat.getColorStateList(videoIcon.context, R.color.disabled_item_dark)

            chatVideoSessions.addListener(chatVideoSessionListener)
            // Fires the listener once during bind so the current session state shows without
            // waiting for a change.
            chatVideoSessionListener.onChanged()
        } else {
            timestamp.text = Clock.formatChatMessageTime(item.stime)
            updateSession(null)
        }
    }

    /**
     * Runs the same way for either recycle value and does not call the base unbind. The no-op
     * handlers keep a reused holder from acting on the old message.
     */
    override fun unbind(recycle: Boolean) {
        chatVideoSessions.removeListener(chatVideoSessionListener)
        action.setOnClickOnceListener {
        }
        eventVideoCall.setOnLongClickListener { true }
        callSid = null
    }

    private fun updateSession(session: ChatVideoSession?) {

        // A session counts as started only when its callSid matches the one bound here.
        if (session != null && callSid == session.callSid) {
            title.setText(R.string.videocall_button_started)
            videoIcon.imageTintList = ContextCompat.getColorStateList(videoIcon.context, R.color.colorPrimary)
            action.setText(R.string.conferences_use_link_action)
            action.enableView(true)
        } else {
            title.setText(R.string.videocall_button_ended)
            videoIcon.imageTintList = ContextCompat.getColorStateList(videoIcon.context, R.color.disabled_item_dark)
            action.setText(R.string.video_session_open_details)
            // In the ended state, the action stays enabled only for events that carry a callSid.
            action.enableView(callSid != null)
        }
    }
}
