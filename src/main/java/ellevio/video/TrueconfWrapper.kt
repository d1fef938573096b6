/*
 * Declares a video-call wrapper contract: start and stop it, hold login and server, place or end
 * conference calls, and receive end-of-call callbacks.
 */
package ellevio.video

import android.content.Context

interface TrueconfWrapper {
    fun start()
    fun stop()
    var login: String
    var server: String
    fun makeCall(
        server: String,
        login: String,
        pass: String,
        conferenceId: String,
        listener: Listener?
    )

    fun endCall(conferenceId: String)
    fun activateCall(context: Context)
    fun endCalls()
    interface Listener {
        fun onEndCall()
    }
}
