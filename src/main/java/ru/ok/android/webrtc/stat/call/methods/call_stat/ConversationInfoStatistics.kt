/*
 * Writes the conversation id, fetched fresh on each call, under key vcid.
 */
package ru.ok.android.webrtc.stat.call.methods.call_stat

class ConversationInfoStatistics(
    private val getConversationId: () -> String,
) {
    fun addStats(custom: FilteredStatMap) {
        custom["vcid"] = getConversationId()
    }
}
