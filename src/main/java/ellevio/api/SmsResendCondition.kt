package ellevio.api

import ellevio.http.QueueEndpoint

/**
 * Условие для команды на повторную отправку смс
 * @param msgSid sid команды отправки смс
 */
class SmsResendCondition(private val msgSid: String)
  : Function1<QueueEndpoint, Boolean>
{
  override fun invoke(action: QueueEndpoint): Boolean {
    return when (action) {
      is ActionsApi.MessagesRemove -> action.messages?.contains(msgSid)
      else -> null
    } ?: false
  }
}
