/*
 * Callback that restores editing mode for a saved draft once the message it edits has been looked
 * up.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.api.JsonDraft
import ellevio.messenger.Message

private class ResumeDraftEditListener(
        private val draft: JsonDraft,
        private val editSid: Long,
        private val fragment: ChatFragment
    ) : Function1<Message?, Unit> {

        override fun invoke(message: Message?) {
            // A result for a message other than the one the draft now edits is ignored.
            if (draft.payload.editingMessage != editSid) {
                return
            }
            // Without a message, the draft is saved again with its last three payload fields set
            // to null.
            if (message == null) {
                // Keep the first four payload fields and clear the rest
                val payload = draft.payload.run { copy(component1(), component2(), component3(), component4(), null, null, null) }
                fragment.setDraft(JsonDraft(draft.editTime, payload), true)
            } else {
                // The current input text is saved and put back, so the draft text survives the
                // switch into edit mode.
                val attributedText = fragment.editText
                fragment.switchToEditMode(message)
                fragment.editText = attributedText
            }
        }
    }
