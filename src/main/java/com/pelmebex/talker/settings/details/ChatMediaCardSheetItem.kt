/*
 * Card sheet entry titled with the chat media string; it keeps only the id of the chat it is
 * given.
 */
package com.pelmebex.talker.settings.details

import ellevio.ui.adapters.CardSheet
import ellevio.ui.adapters.GenericCardSheetItem

class ChatMediaCardSheetItem(sheet: CardSheet, chat: ellevio.messenger.Chat) : GenericCardSheetItem(sheet) {

    val chatId = chat.chatId

    init {
        title = com.pelmebex.talker.App.instance.resources.getString(com.pelmebex.talker.R.string.chat_media)
    }
}
