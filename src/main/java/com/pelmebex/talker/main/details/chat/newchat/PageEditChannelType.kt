/*
 * A wizard page for choosing between an open and a closed channel, using two radio buttons that
 * are set by clicking two separate rows. Each row click calls updateState, which sets both radios
 * together so that only one is checked. channelType reads the choice back, and allowNextPage
 * decides whether the user can move on. The starting choice comes from savedChatType, and both
 * click handlers share the global last-view and last-clicked fields with other once-click
 * listeners.
 */
package com.pelmebex.talker.main.details.chat.newchat

import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatRadioButton
import com.pelmebex.talker.R
import ellevio.messenger.ChatType
import com.pelmebex.talker.main.details.chat.newchat.ChatPage
import ellevio.ui.elements.PageBase
import ellevio.ui.helpers.setCheckedWithoutUncheckAnimation
import ellevio.utils.ONCE_CLICK_TIMEOUT
import ellevio.utils.hideKeyboard
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView

class PageEditChannelType(pageView: ViewGroup,
                          savedChatType: ChatType?,
                          delegate: PageBase.Delegate)
    : PageBase(delegate) {
    override val id = ChatPage.CONFIGURE_TYPE

    override val title = R.string.channel_configure_type

    /**
     * Because init always checks one of the two options, this holds from construction on as long
     * as only updateState changes them.
     */
    override val allowNextPage: Boolean
        get() = optionOpen.isChecked || optionClosed.isChecked

    private val buttonOpen: View = pageView.findViewById<View>(R.id.btnOpen)
    private val buttonClosed: View = pageView.findViewById<View>(R.id.btnClosed)
    private val optionOpen: AppCompatRadioButton = pageView.findViewById<AppCompatRadioButton>(R.id.chOpen)
    private val optionClosed: AppCompatRadioButton = pageView.findViewById<AppCompatRadioButton>(R.id.chClosed)

    /**
     * Any state in which the closed option is unchecked, including neither being checked, reads as
     * OPEN_CHANNEL.
     */
    val channelType: ChatType
        get() = if (optionClosed.isChecked) ChatType.CLOSED_CHANNEL else ChatType.OPEN_CHANNEL

    init {
        // clicks on the same view within ONCE_CLICK_TIMEOUT are ignored
        buttonOpen.setOnClickListener { view ->
            val identityHashCode = System.identityHashCode(view)
            // The last-view and time fields are shared, so a click on the other row starts a new
            // window: tapping Open then Closed quickly still selects Closed, but a second tap on
            // Closed within ONCE_CLICK_TIMEOUT is dropped.
            if (setOnClickOnceListener_lastView == identityHashCode &&
                    SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT) {
                return@setOnClickListener
            }
            setOnClickOnceListener_lastView = identityHashCode
            setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
            updateState(true)
        }
        buttonClosed.setOnClickListener { view ->
            val identityHashCode = System.identityHashCode(view)
            if (setOnClickOnceListener_lastView == identityHashCode &&
                    SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT) {
                return@setOnClickListener
            }
            setOnClickOnceListener_lastView = identityHashCode
            setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
            updateState(false)
        }
        // A null saved type, or any type other than CLOSED_CHANNEL, starts with Open selected.
        updateState(savedChatType != ChatType.CLOSED_CHANNEL)
    }

    override fun onActivated() {
        buttonOpen.hideKeyboard()
    }

    /**
     * Both radios are set from a single flag, so they cannot end up both checked.
     */
    private fun updateState(openChecked: Boolean) {
        optionOpen.setCheckedWithoutUncheckAnimation(openChecked)
        optionClosed.setCheckedWithoutUncheckAnimation(!openChecked)
    }

    companion object {
        @JvmField
        val LAYOUT_ID = R.layout.view_create_channel_type
    }
}
