/*
 * Card sheet switch for a chat's message notifications: it takes the given id, starts checked when
 * message mutes are off, and shows no menu.
 */
package com.pelmebex.talker.settings.details

import ellevio.ui.adapters.CardSheet
import ellevio.ui.adapters.GenericCardSheetItem

class ChatMuteCardSheetItem(sheet: CardSheet, id: Int, chat: ellevio.messenger.Chat) : GenericCardSheetItem(sheet) {

    val chatId = chat.chatId

    init {
        val resources = com.pelmebex.talker.App.instance.resources
        this.id = id
        title = resources.getString(com.pelmebex.talker.R.string.message_notifications)
        checked = !chat.mutes.muteMessages
        noMenu = true
    }
}
