/*
 * Stand-in (tests only): external chats, a user's chats with a phone number outside the company
 * (a fax or SMS to a number without a colleague's chat). The app names such a chat
 * "<number>@<externalAccountHost>", the host that `/startSession` tells it; the chat is made on the
 * first message or file sent to it and holds its messages like any other chat.
 */
package stubserver

import stubserver.BackendState.Account
import stubserver.BackendState.Chat

/** The host of external chats' ids, as `/startSession` tells it (`externalAccountHost`). */
const val EXTERNAL_HOST = "external.messenger.example"

/** The app's type of an external chat (`ChatType.EXTERNAL_CHAT`). */
const val EXTERNAL = 3

/** [viewer]'s new external chat [chatId], or null when the id names no external chat. */
fun BackendState.newExternalChat(viewer: Account, chatId: String): Chat? =
    if (!chatId.endsWith("@$EXTERNAL_HOST")) null
    else Chat(chatId, EXTERNAL, "", viewer.id, System.currentTimeMillis(), mutableListOf(viewer.id)).also { chats.add(it) }
