/*
 * Handles single taps on the chat input by switching to the system keyboard, but only while the
 * text input is focusable.
 */
package com.pelmebex.talker.main.details.chat

import android.view.GestureDetector
import android.view.MotionEvent
import com.pelmebex.talker.databinding.FragmentChatBinding

class EmojiGestureListener(
        private val binding: FragmentChatBinding,
        private val fragment: ChatFragment
    ) : GestureDetector.SimpleOnGestureListener() {

        override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
            if (binding.textInput.isFocusable) {
                fragment.toggleKeyboard(ChatFragment.KeyboardView.SYSTEM)
                return true
            }
            // Other taps fall through to the default handling, which returns false.
            return super.onSingleTapConfirmed(event)
        }
    }
