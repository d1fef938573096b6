/*
 * Plain data record of a deletion in one chat: optional local id, optional kind filter and an sid
 * range.
 */
package ellevio.messenger

class DeletedMessage(
    val chatId: String,
    val localId: String?,
    val kindFilter: MsgKind?,
    val sidFrom: Long,
    val sidTo: Long
)
