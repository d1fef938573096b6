/*
 * Predicate that accepts only a chat list item whose chatId equals one fixed service chat ID.
 */
package com.pelmebex.talker.main.master.chats

internal object ChatIdFavoriteFilter : (ChatListItemViewModel) -> Boolean {
    override fun invoke(viewModel: ChatListItemViewModel): Boolean = viewModel.chatId == "mango@telecom.favorite.service"
}
