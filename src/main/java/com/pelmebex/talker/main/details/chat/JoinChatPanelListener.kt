/*
 * Switches the join-chat panel between its button and a progress indicator: true shows progress
 * and hides the button, false does the reverse.
 */
package com.pelmebex.talker.main.details.chat

import android.view.View
import com.pelmebex.talker.databinding.FragmentChatBinding

private class JoinChatPanelListener(
        private val fragmentView: FragmentChatBinding
    ) : Function1<Boolean, Unit> {

        override fun invoke(subscribing: Boolean) {
            // The button is re-enabled on every call, in both states.
            fragmentView.joinChatButton.isEnabled = true
            fragmentView.joinChatButton.visibility = if (subscribing) View.GONE else View.VISIBLE
            fragmentView.joinChatProgress.visibility = if (subscribing) View.VISIBLE else View.GONE
        }
    }
