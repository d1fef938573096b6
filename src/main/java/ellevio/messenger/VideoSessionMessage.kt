/*
 * Turns a video-call message's JSON payload into a ready-to-display call summary and derives UI
 * text from it. The data getter decodes the payload into JsonPayload and PayloadData. It then maps
 * the raw members and recordings into CalculatedInfo entries with enum states and absolute times,
 * and caches the result in _data. text and statusText both read data, so whichever runs first
 * triggers the parse. Payload decoding errors are logged and replaced by JsonPayload.EMPTY rather
 * than thrown.
 */
package ellevio.messenger

import com.pelmebex.talker.App
import com.pelmebex.talker.R
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable
import ellevio.api.myAccountAbonentId
import ellevio.config
import ellevio.config.BuildType
import ellevio.mango.vkcalls.VksAccount
import ellevio.mango.vkcalls.VksCallId
import ellevio.messenger.VideoSessionMessage.CalculatedInfo.MemberState
import ellevio.serialization.json
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.utils.takeIfNotEmpty
import java.util.Locale

/** Видеозвонок одной ссылкой */
class VideoSessionMessage(
    sid: Long?,
    stime: Long,
    payload: String?,
    flags: MsgFlags,
) : Message(sid, null, stime, MsgKind.VIDEO_SESSION.value, flags, "", null, payload, null, null, null) {
    /**
     * Reads data, so calling this parses and caches the payload if that has not happened yet; the
     * link inserted into the string comes from the parsed VksCallId.
     */
    override fun text(chatType: ChatType, vcards: VcardStorage): String = App.resources.getString(R.string.message_videocall_link, data.id.joinUrl)


    /**
     * Stays null until data is first read; after that the getter returns this same object instead
     * of re-parsing.
     */
    private var _data: CalculatedInfo? = null

    /** Разбор payload, результат кэшируется в _data */
    val data: CalculatedInfo
        get() {
            // Fast path: once a CalculatedInfo has been built, it is returned as is.
            _data?.let { return it }

            // Распаковывание JSON из payload
            val jsonPayload = payload?.let { payload1 ->
                try {
                    // A null payload, an empty payload or one that decodes to JSON null (the
                    // serializer is nullable) all end up as EMPTY through the elvis below.
                    if (payload1.isNotEmpty()) json.decodeFromString(JsonPayload.serializer().nullable, payload1) else JsonPayload.EMPTY
                } catch (e: Exception) {
                    Log.w(JsonPayload::class.java.name, e)
                    BuildType.devFeatures.logs.showValidationExceptions
                    JsonPayload.EMPTY
                }
            } ?: JsonPayload.EMPTY


            val videocall = jsonPayload.videocall


            // Each raw member becomes a CalculatedInfo.Member; a missing members list gives an
            // empty list, so later lookups and joins work unchanged.
            var members = videocall.members?.map { member ->
                val remoteType = when (member.type) {
                    "INTERNAL" -> VksAccount.Type.USER
                    "GUEST" -> VksAccount.Type.GUEST
                    else -> VksAccount.Type.UNKNOWN
                }
                val account = VksAccount(member.id)
                // Logs when the type implied by the id differs from the declared type, and keeps
                // the type derived from the id.
                if (account.type != remoteType) Log.eP("VideoSessionMessage", "member ${member.id} type ${member.type} differs from ${account.type}") // Проверка на автоматически выявленный тип

                // A member still marked CONNECTED in a call that has an endedAt is shown as
                // OFFLINE, so an ended call never shows someone as online.
                val state = if (videocall.endedAt != null && member.state == MemberState.ONLINE.value) {
                    Log.eP("VideoSessionMessage", member.name + " в завершенном звонке ${videocall.sessionId} со статусом ${member.state}")
                    MemberState.OFFLINE
                } else {
                    MemberState.byOrdinal(member.state)
                }

                // The fallback name is chosen from the type derived from the id, not from the
                // declared member.type string.
                val name = when (account.type) {
                    VksAccount.Type.USER -> member.name ?: App.instance.getString(R.string.profile_coworker)
                    VksAccount.Type.GUEST -> member.name ?: App.instance.getString(R.string.videocall_participant_anonymous)
                    VksAccount.Type.UNKNOWN -> member.name ?: "unknown"
                }
                CalculatedInfo.Member(account, state, name)
            } ?: emptyList()

            val startedAt = videocall.startedAt
            val records = videocall.records?.map { it.parse(startedAt) } ?: emptyList()

            // Finds the current user among USER members by abonentId; if there is no match,
            // myState becomes NOT_ATTENDED.
            val myMember = members.find { it.account.type == VksAccount.Type.USER && it.account.abonentId == myAccountAbonentId }

            var topic = videocall.topic ?: App.instance.getString(R.string.videocall_topic)

            // Всё, что мы знаем, собирается в одну строку для поиска
            val filterKey = buildString {
                append("$topic, ")
                if (!videocall.description.isNullOrEmpty()) append("${videocall.description}, ")
                // joinToString uses ", " by default; for example, topic "Sync", no description and
                // members "Anna" and "Guest" give "Sync, Anna, Guest".
                append(members.joinToString { it.name }) // "Collegue, FirName SecName"
            }

            // chatAccount is kept only while the useVksChats server toggle is on, and records are
            // ordered by their absolute start time.
            _data = CalculatedInfo(
                id = VksCallId(videocall.accessKey, videocall.sessionId?.takeIfNotEmpty()),
                canConnect = videocall.endedAt == null,
                startedAt = startedAt,
                endedAt = videocall.endedAt,
                myState = myMember?.state ?: MemberState.NOT_ATTENDED,
                description = videocall.description,
                topic = topic,
                chatAccount = videocall.chatAccount?.takeIf { config.serverToggles.useVksChats },
                members = members,
                records = records.sortedBy { it.startedAt },
                wasMissedAndRecalled = jsonPayload.wasMissedAndRecalled ?: false,
                answeredByAccount = jsonPayload.answeredByAccount,
                answeredByDevice = jsonPayload.answeredByDevice,
                filterKey = filterKey,
            )
            // Non-null here because _data was assigned just above.
            return _data!!
        }


    /**
     * Parsed, display-ready form of the payload, built once by the data getter.
     */
    class CalculatedInfo(
        val id: VksCallId,
        val canConnect: Boolean,
        val startedAt: Long,
        val endedAt: Long? = null,
        val myState: MemberState,
        val topic: String,
        val description: String? = null,
        val chatAccount: String? = null,
        val members: List<Member>,
        val records: List<Record>,
        val wasMissedAndRecalled: Boolean,
        val answeredByAccount: String?,
        val answeredByDevice: String?,
        val filterKey: String,
    ) {
        /**
         * Rounds the elapsed milliseconds to the nearest second and uses the current time while
         * the call is still running. For example, start 0 and end 1499 gives (1499+500)/1000 = 1,
         * and end 1500 gives 2. A negative span is clamped to 0.
         */
        fun durationSeconds(): Long = maxOf(0, ((endedAt ?: Clock.utc()) - startedAt + 500) / 1000)

        fun validate(): Boolean = true


        /**
         * value holds the wire string for each state; note that ONLINE is sent as "CONNECTED" and
         * OFFLINE as "DISCONNECTED".
         */
        enum class MemberState(val value: String) {
            UNKNOWN(""),
            NOT_ATTENDED("NOT_ATTENDED"),
            ONLINE("CONNECTED"),
            OFFLINE("DISCONNECTED"),
            INVITED("INVITED"),
            ;

            companion object {
                private val lookup = entries.associateBy { it.value }

                /**
                 * Matching ignores case because the input is upper-cased with Locale.ROOT, so
                 * "connected" gives ONLINE. A null or unrecognised string gives UNKNOWN.
                 */
                fun byOrdinal(value: String?): MemberState = lookup[value?.uppercase(Locale.ROOT) ?: ""] ?: UNKNOWN
            }
        }


        class Member(
            val account: VksAccount,
            val state: MemberState,
            val name: String,
        )


        /**
         * Recording with times already converted from session offsets to absolute values by
         * PayloadData.Record.parse.
         */
        @Serializable
        class Record(
            val id: String,
            val state: State,
            val startedBy: VksAccount,
            val startedAt: Long,
            val endedAt: Long?,
            val link: String?,
            val previewLink: String?,
        ) {
            enum class State {
                STARTED,
                PROCESSING,
                READY,
                DELETED,
                MOVED_TO_CLIENT_STORAGE,
            }
        }
    }


    /** JSON из payload сообщения */
    @Serializable
    class JsonPayload(
        val videocall: PayloadData,

        val answeredByAccount: String? = null,
        val answeredByDevice: String? = null,
        val wasMissedAndRecalled: Boolean? = null,
    ) {
        companion object {
            /**
             * Fallback used when the payload is missing or undecodable; it has no members or
             * records, so myState resolves to NOT_ATTENDED.
             */
            val EMPTY = JsonPayload(PayloadData(accessKey = "", startedAt = 0))
        }
    }


    /** Видеозвонок в payload */
    @Serializable
    class PayloadData(
        val sessionId: String? = null,
        val accessKey: String,
        val startedAt: Long,
        val endedAt: Long? = null,
        val topic: String? = null,
        val description: String? = null,

        /** ID аккаунта чата, если используется функция чата */
        val chatAccount: String? = null,

        val members: List<Member>? = null,

        val records: List<Record>? = null,
    ) {

        /**
         * Raw member as sent in the payload; type and state are free strings that are interpreted
         * by the data getter.
         */
        @Serializable
        class Member(
            val type: String,
            val id: String,
            val state: String,
            val name: String? = null,
        )


        /**
         * Raw recording; startTime and endTime are offsets that parse adds to the session's
         * startedAt.
         */
        @Serializable
        class Record(
            val id: String,
            val memberId: String,
            val startTime: Long,
            val endTime: Long?,
            val state: String,
            val processingStatus: String,
            val link: String?,
            val previewLink: String?,
        ) {
            /**
             * The order of the checks matters: a DELETED state wins, then any state other than
             * ENDED means STARTED, and only ended recordings consult processingStatus. For
             * example, state ENDED with processingStatus UPLOADED gives READY, and ENDED with any
             * other status gives PROCESSING.
             */
            fun parse(sessionStart: Long): CalculatedInfo.Record {
                val state = when {
                    this.state == "DELETED" -> CalculatedInfo.Record.State.DELETED
                    this.state != "ENDED" -> CalculatedInfo.Record.State.STARTED

                    processingStatus == "MOVED_TO_CLIENT_STORAGE" -> CalculatedInfo.Record.State.MOVED_TO_CLIENT_STORAGE
                    processingStatus != "UPLOADED" -> CalculatedInfo.Record.State.PROCESSING
                    else -> CalculatedInfo.Record.State.READY
                }

                // With a session start of 1000 and startTime 200, startedAt becomes 1200; a null
                // endTime stays null.
                return CalculatedInfo.Record(
                    id = this.id,
                    state = state,
                    startedBy = VksAccount(this.memberId),
                    startedAt = (startTime + sessionStart),
                    endedAt = endTime?.let { endTime -> sessionStart + endTime },
                    link = this.link,
                    previewLink = this.previewLink,
                )
            }
        }
    }


    /**
     * The when expression is exhaustive over MemberState, so adding a state requires a new branch
     * here. A participant who is online is offered leave, an offline one is offered open call, and
     * every other state is offered join.
     */
    fun statusText(): Int = when (data.myState) {
        MemberState.ONLINE -> R.string.action_leave
        MemberState.OFFLINE -> R.string.action_open_call
        MemberState.INVITED -> R.string.conferences_join
        MemberState.NOT_ATTENDED -> R.string.conferences_join
        MemberState.UNKNOWN -> R.string.conferences_join
    }
}
