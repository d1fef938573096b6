package ellevio.api

import kotlinx.serialization.Serializable

class Events {

    /**
     * MessageUpdated event. Message update
     *
     * @param message updated message
     * @param fromDeviceId an optional ID of the device which initiated the message update
     */
    @Serializable
    class MessageUpdated(
        val fromDeviceId: String? = null,
        val message: JsonMessage? = null
    ) { companion object { const val code = 402 } }

    /**
     * MessagesRemovedByType event. All messages of a particular type removed from a conversation
     *
     * @param account account name which contains messages that were removed
     * @param messageType message type
     * @param beforeSid sid of the message that bounds the removal
     */
    @Serializable
    class MessagesRemovedByType(
        val account: String,
        val messageType: String,
        val beforeSid: Long
    ) { companion object { const val code = 410 } }

    /**
     * OutgoingLinesChanged event. Current user's outgoing lines were changed
     * @param outgoinglines the new list of user's current outgoing line numbers
     */
    @Serializable
    class OutgoingLinesChanged(
        val outgoinglines: Array<String>
    ) { companion object { const val code = 107 } }

    /**
     * PermissionChanged event. Current user's permissions were changed
     * @param permission the new permissions
     */
    @Serializable
    class PermissionChanged(
        val permission: UserPermission
    ) { companion object { const val code = 109 } }

    /**
     * MessageTyping event
     *
     * @param account the account tag where conversation happens
     * @param from user who is typing
     */
    @Serializable
    class MessageTyping(
        val account: String,
        val from: String
    ) { companion object { const val code = 407 } }
}
