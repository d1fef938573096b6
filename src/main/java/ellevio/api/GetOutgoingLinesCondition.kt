package ellevio.api

import ellevio.http.QueueEndpoint

/**
 * Фильтр очереди действий, выбирающий команды загрузки исходящих линий
 */
object GetOutgoingLinesCondition
  : Function1<QueueEndpoint, Boolean>
{
  override fun invoke(action: QueueEndpoint): Boolean {
    return when (action) {
      is ActionsApi.GetOutgoingLines -> true
      else -> false
    }
  }
}
