/*
 * A received chat message with a nullable sender id, its text and the isDirect flag.
 */
package ru.ok.android.externcalls.sdk.chat.message

import ru.ok.android.externcalls.sdk.id.ParticipantId

data class InboundMessage(val senderId: ParticipantId?, val text: String, val isDirect: Boolean)
