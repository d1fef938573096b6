/*
 * An outgoing chat message whose participantId is null unless one is given.
 */
package ru.ok.android.externcalls.sdk.chat.message

import ru.ok.android.externcalls.sdk.id.ParticipantId

data class OutboundMessage(val participantId: ParticipantId? = null, val text: String)
