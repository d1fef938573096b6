package ellevio.messenger

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ellevio.api.myAccountAbonentId
import ellevio.utils.takeIfNotEmpty

class CallMessage: Message() {

    enum class CallType {
        CALL, VIDEO_CALL, CONFERENCE, VIDEO_CONFERENCE, ROOM
    }

    companion object

    object Cti {
        class MyCallCreateInfo {
            val tm: Long
            val sessionId: String
            val eventCallId: Long
            val eventConferenceId: Long?
            val isOutgoing: Boolean
            val from: ConferenceMember
            val to: ConferenceMember
            val remote: ConferenceMember
            val callType: CallType

            constructor(event: EventCallCreate, events: List<Pair<EventName, EventData>>) {
                // Throws IllegalArgumentException unless the local party is the current account,
                // so from/to always place this account on one side.
                require(event.localParty.abonentId == myAccountAbonentId)
                tm = event.tm
                sessionId = event.sessionId
                eventCallId = event.eventCallId
                eventConferenceId = event.eventConferenceId
                isOutgoing = event.eventDirection == "in"
                from = if (isOutgoing) {
                    ConferenceMember(
                        event.localParty.numberValue,
                        event.localParty.displayName,
                        event.localParty.abonentId,
                    )
                } else {
                    ConferenceMember(
                        event.remoteParty.numberValue,
                        event.remoteParty.displayName,
                        event.remoteParty.abonentId,
                    )
                }
                to = if (isOutgoing) {
                    ConferenceMember(
                        event.remoteParty.numberValue,
                        event.remoteParty.displayName,
                        event.remoteParty.abonentId,
                    )
                } else {
                    ConferenceMember(
                        event.localParty.numberValue,
                        event.localParty.displayName,
                        event.localParty.abonentId,
                    )
                }
                // Either way this is built from remoteParty, never from localParty.
                remote = if (isOutgoing) to else from
                callType = when (event.remoteParty.type) {
                    "cnf" -> if (event.remoteParty.numberValue.startsWith("conf:")) {
                        CallType.ROOM
                    } else {
                        CallType.CONFERENCE
                    }

                    "vcnf" -> when (event.remoteParty.numberValue) {
                        "sip:conf@video.example", "conf@video.example" -> CallType.VIDEO_CONFERENCE
                        else -> if (event.remoteParty.numberValue.startsWith("sip:\\c\\") && event.remoteParty.numberValue.contains("trueconf")) {
                            CallType.VIDEO_CONFERENCE
                        } else {
                            CallType.VIDEO_CALL
                        }
                    }

                    else -> when { // normal call
                        // A "conf:" prefix means ROOM before any event is checked, so a later
                        // VIDEOCONF_CREATE cannot turn it into a video type.
                        event.remoteParty.numberValue.startsWith("conf:") -> CallType.ROOM
                        else -> when {
                            // Any VIDEOCONF_CREATE in the list makes the call video, and this
                            // check comes before CONF_CREATE, so video wins when both are present.
                            events.findLast { it.first == EventName.VIDEOCONF_CREATE } != null -> {
                                when (event.remoteParty.numberValue) {
                                    "sip:conf@video.example", "conf@video.example" -> CallType.VIDEO_CONFERENCE
                                    else -> if (event.remoteParty.numberValue.startsWith("sip:\\c\\") && event.remoteParty.numberValue.contains(
                                            "trueconf"
                                        )
                                    ) {
                                        CallType.VIDEO_CONFERENCE
                                    } else {
                                        CallType.VIDEO_CALL
                                    }
                                }
                            }
                            // With neither create event present, a plain number is an ordinary
                            // CALL.
                            events.any { it.first == EventName.CONF_CREATE } -> CallType.CONFERENCE
                            else -> CallType.CALL
                        }
                    }
                }
            }
        }

        /**
         * Every field defaults to null, so JSON missing any key still decodes.
         */
        @Serializable
        class RemoteMember(
            val type: String? = null, //": "cnf",
            val number: String? = null, //": "63",
            @SerialName("internal_number") val internalNumber: String? = null,
            @SerialName("display_name") val displayName: String? = null,
            @SerialName("outbound_ani") val outgoingNumber: String? = null,
            @SerialName("abonent_id") val abonentId: Long? = null,
        ) {
            /**
             * Prefers a non-empty number, then outbound_ani even if empty, then internal_number,
             * and finally "". For example, number "" with outbound_ani "74951234567" yields
             * "74951234567".
             */
            val numberValue: String
                get() = number?.takeIfNotEmpty()
                    ?: outgoingNumber
                    ?: internalNumber.orEmpty()
        }
    }


}
