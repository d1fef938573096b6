// Stand-in for the video-call SDK (not served by any registry): why a conversation ended.
package ru.ok.android.externcalls.sdk.events.end

sealed class ConversationEndReason {
    data object Hangup : ConversationEndReason()
    data object Canceled : ConversationEndReason()
    data object Rejected : ConversationEndReason()
    data object Missed : ConversationEndReason()
    data object Busy : ConversationEndReason()
    data object SignalingTimeout : ConversationEndReason()
    data object CallTimeout : ConversationEndReason()
    data object RemovedFromCall : ConversationEndReason()
    data object AcceptedOnAnotherDevice : ConversationEndReason()
    data object EndedForAll : ConversationEndReason()
    data object Banned : ConversationEndReason()
    data class ObsoleteClient(val message: String?) : ConversationEndReason()
    data class Error(val throwable: Throwable) : ConversationEndReason()
}

class ConversationEndInfo(val reason: ConversationEndReason)
