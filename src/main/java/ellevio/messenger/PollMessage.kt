/*
 * A poll chat message whose JSON payload is decoded lazily into a title, options and vote counts.
 * The data getter parses payload once and caches it in _data, falling back to an empty poll on any
 * failure, and text shows that title. vote builds a new PollMessage with the chosen option's count
 * and the total both raised by one, marking the poll as voted by the local user.
 */
package ellevio.messenger

import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import ellevio.api.OriginalAuthor
import ellevio.config.BuildType
import ellevio.serialization.json
import ellevio.singletons.Log
import ellevio.utils.ifNullOrEmpty

class PollMessage(sid: Long?,
                  localId: String?,
                  stime: Long,
                  chatId: String,
                  authorAccount: String?,
                  payload: String?,
                  flags: MsgFlags,
                  replyTo: String?,
                  originalAuthor: OriginalAuthor?,
                  reactions: String?):
    Message(sid, localId, stime, MsgKind.POLL.value, flags, chatId, authorAccount, payload, replyTo, originalAuthor, reactions) {

    override fun text(chatType: ChatType, vcards: VcardStorage): String = data.title

    /**
     * Cache for data; it is null only until the first read.
     */
    private var _data: Payload? = null

    @Serializable
    class Payload(val title: String,
                  val options: List<Option>,
                  val isMyVote: Boolean? = null,
                  val totalVoted: Int? = null)

    @Serializable
    class Option(val option: String,
                 val votes: Int? = null,
                 val isMyVote: Boolean? = null)

    val data: Payload get() {
        if (_data == null) {
            // Set before parsing so that a failed decode still leaves a value, which keeps the !!
            // below from throwing and stops later reads from parsing again.
            _data = Payload("", listOf(), false, 0)

            try {
                payload.ifNullOrEmpty { throw SerializationException("string is null or empty") }.also {
                    _data = json.decodeFromString(Payload.serializer(), it).also { decoded -> checkNotNull(decoded.options) }
                }
            } catch (e: Exception) {
                Log.w(Payload::class.java.name, e)
                if (BuildType.devFeatures.logs.showValidationExceptions) {
                }
            }
        }

        return _data!!
    }

    fun vote(index: Int): PollMessage? {
        // Both guards return null and change nothing: once isMyVote is true, or while the message
        // has no server id.
        if (data.isMyVote == true) return null // already voted
        if (sid == null) return null

        val uVoted = data.totalVoted ?: 0
        val uTitle = data.title

        val uOptions = data.options.mapIndexed { i, option ->
            if (i == index) {
                Option(option.option, (option.votes ?: 0) + 1, true)
            } else
                option
        }
        // E.g. votes [2, null], totalVoted 2, index 1: the options become [2, 1 with isMyVote
        // true] and totalVoted becomes 3.
        val updated = Payload(uTitle, uOptions, true, uVoted+1)
        return PollMessage(sid, localId, stime, chatId, authorAccount,
            json.encodeToString(Payload.serializer(), updated),
            flags, replyTo, originalAuthor, null)
    }
}
