/*
 * Represents a removed message whose JSON payload names the account that removed it and the time
 * of removal. The data getter decodes that payload once and caches the result. text then uses it
 * to pick one of six localized strings, based on whether the current account did the removal and
 * whether the removal fell today, yesterday or earlier.
 */
package ellevio.messenger

import com.pelmebex.talker.App
import com.pelmebex.talker.R
import kotlinx.serialization.Serializable
import ellevio.api.myAccount
import ellevio.config.BuildType
import ellevio.serialization.json
import ellevio.singletons.Clock
import ellevio.singletons.Log

class RemovedMessage(
    sid: Long?,
    localId: String?,
    stime: Long,
    chatId: String,
    authorAccount: String?,
    payload: String?,
    flags: MsgFlags
) : Message(
    sid,
    localId,
    stime,
    MsgKind.REMOVED.value,
    flags,
    chatId,
    authorAccount,
    payload,
    null,
    null,
    null,
) {
    @Serializable
    class Payload(val by: String, val time: Long)

    /**
     * Set by the first read of data, including when the fallback value is used, so a bad payload
     * is decoded and logged only once per instance.
     */
    private var _data: Payload? = null
    val data: Payload
        get() {
            _data?.let { return it }
            // A null, empty, unparseable or literal JSON null payload all end up as Payload("",
            // 0).
            val parsed = payload?.takeIf(String::isNotEmpty)?.let {
                try {
                    json.decodeFromString<Payload?>(it)
                } catch (x: Exception) {
                    Log.w(Payload::class.java.name, x)
                    BuildType.devFeatures.logs.showValidationExceptions
                    null
                }
            } ?: Payload("", 0)

            _data = parsed
            return parsed
        }

    override fun text(chatType: ChatType, vcards: VcardStorage): String {
        val resources = App.resources
        return data.run {
            // True only when the stored remover matches the current account; this selects the "you
            // removed" string variants.
            val removed = by == myAccount
            // The span is computed from the local-time value. A span of 0 uses a today string with
            // the clock time, 1 uses a yesterday string, and any other value, including a negative
            // one, uses a string with the formatted date.
            val span = Clock.getDateSpan(Clock.utcToLocal(time))
            when {
                span == 0L ->
                    resources.getString(
                        when {
                            removed -> R.string.message_you_removed_today
                            else -> R.string.message_removed_today
                        }, Clock.formatTime(time)
                    )

                span == 1L -> {
                    resources.getString(
                        when {
                            removed -> R.string.message_you_removed_yesterday
                            else -> R.string.message_removed_yesterday
                        }, Clock.formatTime(time)
                    )
                }

                else -> {
                    resources.getString(
                        when {
                            removed -> R.string.message_you_removed_date
                            else -> R.string.message_removed_date
                        }, Clock.formatDate(time)
                    )
                }
            }
        }
    }
}
