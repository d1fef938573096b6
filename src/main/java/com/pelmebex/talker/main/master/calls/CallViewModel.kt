package com.pelmebex.talker.main.master.calls

import ellevio.messenger.CallMessage

/**
 * Sealed, so only the subclasses declared in this package can extend it.
 */
sealed class CallViewModel(
        val callType: CallMessage.CallType,
        val msgId: Long,
        val startAt: Long,
        val wasMissedAndRecalled: Boolean
)
{

    abstract val isMissed : Boolean
    /**
     * Nullable, as are the details times and the record. Callers must handle null.
     */
    abstract val recordingSince: Long?
    abstract val detailsStartAt: String?
    abstract val detailsDuration: String?
    abstract val detailsDescription: String
    abstract val answeredInfo: String
    abstract val listDescription: String
    abstract val listTimestamp: String
    abstract val statusIconResId : Int

    abstract val record : CallMessage.RecordType?

    abstract val youAreJoined : Boolean
    abstract val canJoin : Boolean

    abstract val topic : String

}
