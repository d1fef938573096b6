package ellevio.messenger

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

class CallMessage : Message() {

    companion object

    object Cti {

        /**
         * Data stays raw JSON because its shape depends on Event-Name; it can be decoded only
         * after the name is read.
         */
        @Serializable
        class EventHeader(
            @SerialName("Event-Name") val eventName: String,
            @SerialName("Content-Version") val version: String? = null,
            @SerialName("Data") val data: JsonElement
        )

        /**
         * Sealed, so every event payload subtype is known at compile time and shares seq, tm and
         * sessionId.
         */
        @Serializable
        sealed class EventData {
            abstract val seq: Int
            abstract val tm: Long
            abstract val sessionId: String
        }

        enum class EventName(val value: String) {
            CALL_CREATE("on_call_create"),
            CALL_DESTROY("on_call_destroy"),

            CONF_CREATE("on_conf_create"),
            CONF_DESTROY("on_conf_destroy"),
            CONF_MEMBER_JOIN("on_conf_member_join"),
            CONF_MEMBER_LEAVE("on_conf_member_leave"),
            CONF_MEMBER_DESTROY("on_conf_member_destroy"),

            VIDEOCONF_CREATE("on_video_conf_create"),
            VIDEOCONF_DESTROY("on_video_conf_destroy"),
            VIDEOCONF_MEMBER_CREATED("on_video_conf_member_create"),
            VIDEOCONF_MEMBER_JOIN("on_video_conf_member_join"),
            VIDEOCONF_MEMBER_DESTROY("on_video_conf_member_destroy"),

            LINK_CREATE("on_link_create");

            companion object {
                /**
                 * Keyed by wire name, so matching is exact and case-sensitive; an unknown name
                 * yields null.
                 */
                private val lookupMap = EventName.values().associateBy(EventName::value)
                /**
                 * Events not listed here have no entry, so state lookups for them return null.
                 */
                private val statesMap = mapOf(
                    CALL_CREATE to MangoCallState.APPEARED,
                    LINK_CREATE to MangoCallState.CONNECTED,
                    CONF_MEMBER_JOIN to MangoCallState.CONNECTED,
                    VIDEOCONF_MEMBER_JOIN to MangoCallState.CONNECTED,
                    CALL_DESTROY to MangoCallState.DISCONNECTED,
                    CONF_DESTROY to MangoCallState.DISCONNECTED,
                    VIDEOCONF_DESTROY to MangoCallState.DISCONNECTED,
                    CONF_MEMBER_LEAVE to MangoCallState.DISCONNECTED,
                )

                // Looks up an event by its wire name; a null name is treated as empty.
                fun byOrdinal(value: String?): EventName? = lookupMap[value ?: ""]
                /**
                 * Returns the same map every call, exposed read-only.
                 */
                fun getMangoStates(): Map<EventName, MangoCallState> = statesMap
            }
        }

        @Serializable
        class EventLinkCreate(
            override val seq: Int,
            override val tm: Long,
            @SerialName("session_id") override val sessionId: String,
            @SerialName("call_id_left") val eventCallIdLeft: Long,
            @SerialName("call_id_right") val eventCallIdRight: Long
        ) :
            EventData()

    }
}
