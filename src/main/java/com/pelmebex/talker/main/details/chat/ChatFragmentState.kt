/*
 * Holds a chat's type, id and optional anchor message, with its adapter and search query and
 * position.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.messenger.ChatType

class ChatFragmentState(
        val chatType: ChatType,
        val chatId:String,
        val anchorMsg: Long?,
        var adapter:ChatMessagesAdapter?,
        var searchQuery:String?,
        var searchIndex:Int
)
