/*
 * Wraps a messenger Message as a call-history item, handling CallMessage and VideoSessionMessage
 * and treating any other message type as not a call. It decides whether the message belongs to a
 * given call list, turns it into a CallMessageEntity row for Room, cancels the notification of an
 * incoming call answered by this account, and validates the parsed payload data. Each member
 * switches on the concrete message type and reads that type's own data object, so both types are
 * kept side by side in every method.
 */
package ellevio.db2.calls

import com.pelmebex.talker.App
import ellevio.api.myAccount
import ellevio.messenger.CallItem
import ellevio.messenger.CallListType
import ellevio.messenger.CallMessage
import ellevio.messenger.Message
import ellevio.messenger.VideoSessionMessage
import ellevio.notifications.notificationCenter
import ellevio.singletons.Log

class CallItemImpl(
        override val message: Message
) : CallItem {
    /**
     * Taken from the parsed call or session data; any other message type gets an empty key.
     */
    override val filterKey: String
        get() = when (message) {
            is CallMessage -> {
                message.data.filterKey
            }
            is VideoSessionMessage -> {
                message.data.filterKey
            }
            else -> ""
        }

    override fun isValidCall(forType: CallListType): Boolean {
        when (message) {
            is CallMessage -> {
                // A message without a sid is never listed, matching toEntity, which needs the sid
                // as the row key.
                message.sid ?: return false
                when (forType) {
                    CallListType.ANY -> {
                    } //do nothing
                    CallListType.MISSED -> {
                        if (message.data.currentState != CallMessage.MangoCallState.MISSED) {
                            return false
                        }
                    }
                    CallListType.RECORDS -> {
                        if (message.data.callRecord.type != CallMessage.RecordType.RECORD) {
                            return false
                        }
                    }
                    CallListType.VOICEMAIL -> {
                        if (message.data.callRecord.type != CallMessage.RecordType.VOICE_MAIL) {
                            return false
                        }
                    }
                }
                return true
            }
            is VideoSessionMessage -> {
                message.sid ?: return false
                when (forType) {
                    CallListType.ANY -> {
                    } //do nothing
                    CallListType.MISSED -> {
                        // For video sessions, missed means this account is still in the INVITED
                        // state.
                        if (message.data.myState != VideoSessionMessage.CalculatedInfo.MemberState.INVITED) {
                            return false
                        }
                    }
                    CallListType.RECORDS -> {
                        // A session belongs to the records list when it has at least one record.
                        if (message.data.records.isEmpty()) {
                            return false
                        }
                    }
                    // Video sessions never count as voicemail.
                    CallListType.VOICEMAIL -> return false
                }
                return true
            }
            else -> return false
        }
    }

    override fun toEntity(): CallMessageEntity {
        return when (message) {
            is CallMessage -> {
                // sid!! throws NullPointerException on a null sid, which isValidCall rejects;
                // plain calls store no chat account, access key or session id.
                CallMessageEntity(
                        sid = message.sid!!,
                        kind = message.kind.value,
                        stime = message.stime,
                        flags = message.flags,
                        payload = message.payload,
                        filterKey = message.data.filterKey,
                        vksChat = null, accessKey = null, sessionId = null
                )
            }
            is VideoSessionMessage -> {
                CallMessageEntity(
                        sid = message.sid!!,
                        kind = message.kind.value,
                        stime = message.stime,
                        flags = message.flags,
                        payload = message.payload,
                        vksChat = message.data.chatAccount,
                        accessKey = message.data.id.accessKey,
                        sessionId = message.data.id.sessionId,
                        filterKey = message.data.filterKey
                )
            } else -> {
                // Message types other than the two call kinds cannot be stored and throw.
                throw NotImplementedError()
            }
        }
    }

    override fun hideMissedNotificationIfAnswered() {
        Log.d("CallItemImpl", "#hideMissedNotificationIfAnswered")
        when (message) {
            is CallMessage -> {
                // Skipped for outgoing calls and for calls answered by another account; the cancel
                // happens only when a notification id is set.
                if (!message.data.outgoing && message.data.answeredByAccount == myAccount) {
                    Log.d("CallItemImpl", "cancelling call notification ${message.data.notificationId}")
                    message.data.notificationId?.let {
                        notificationCenter.callNotificationsList.cancelCallNotification(App.instance, it)
                    }
                }
            }
            is VideoSessionMessage -> {
            }
        }
    }

    /**
     * Message types other than the two call kinds are left unvalidated.
     */
    override fun validatePayload() {
        when (message) {
            is CallMessage -> message.data.validate()
            is VideoSessionMessage -> message.data.validate()
        }
    }
}
