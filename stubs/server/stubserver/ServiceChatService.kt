/*
 * Stand-in (tests only): the service chat. Each account has a private chat with the
 * service account, `mango@telecom.service`, which the app opens for an SMS to a number that has
 * no chat of its own (`MainActivity.openChatWithDraft` without a chat id); it is listed by
 * /execute among the account's chats, as the other private chats are.
 */
package stubserver

const val SERVICE_ACCOUNT = "mango@telecom.service"

/** Gives each account that lacks one its chat with the service account. */
fun BackendState.seedServiceChats() = locked {
    for (a in accounts) if (chats.none { it.isPrivate && SERVICE_ACCOUNT in it.members && a.id in it.members }) {
        chats += BackendState.Chat("p${newSid()}", BackendState.PRIVATE, "", SERVICE_ACCOUNT, System.currentTimeMillis(), mutableListOf(a.id, SERVICE_ACCOUNT))
    }
}
