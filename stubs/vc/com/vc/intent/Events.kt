// Stand-in for the conferencing SDK (TrueConf, not served by any registry): the events it posts on EventBus.
package com.vc.intent

import com.vc.data.enums.ConnectionEvents

class EventServerConnectionStateChanged(val connectEvent: ConnectionEvents, val error: String?)
class EventLogin(val userId: String, val loginResult: Int) {
    override fun toString() = "EventLogin($userId, $loginResult)"
}
class EventLogout
class EventHangUp
class EventCallRejected
class EventConferenceFinish
