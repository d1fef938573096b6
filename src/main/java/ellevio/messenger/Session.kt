package ellevio.messenger

import java.util.Date

interface Session {
    val isOnline: Boolean
    fun synchronize()
    fun enforceSessionlessQueuedActions()
    fun deauthorize(deviceId: String)
    fun logout()
    fun restartSession()
    fun resumeSession()
    fun changeStatus(status: Status, due: Date?)
    /**
     * Start and end are given in minutes.
     */
    fun changeWorktime(enabled: Boolean, startMinutes: Int, endMinutes: Int, workingDays: BooleanArray)

    //----- info to display ----//
    fun getConnectingStateText(): String
}
