/*
 * Selects queued actions that remove chat history or change a chat.
 */
package ellevio.api

import ellevio.http.QueueEndpoint

/**
 * Фильтр очереди действий, выбирающий команды изменения чатов
 */
object RemoveChatsHistoryFilter
  : Function1<QueueEndpoint, Boolean>
{
  override fun invoke(it: QueueEndpoint): Boolean {
    // Matches history removal, chat removal, avatar set or removal and topic changes; any other
    // action gives false.
    return it is ActionsApi.RemoveChatsHistory
      || it is ActionsApi.ChatRemove
      || it is ActionsApi.ChatSetAvatar
      || it is ActionsApi.ChatRemoveAvatar
      || it is ActionsApi.ChatSetTopic
  }
}
