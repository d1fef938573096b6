// Stand-in for the video-call SDK (not served by any registry): where the app keeps the API session.
package ru.ok.android.sdk.api.session

interface ApiSessionStore {
    fun getSessionInfo(): SessionInfo?
    fun setSessionInfo(info: SessionInfo?)

    class SessionInfo(val sessionKey: String?, val sessionSecret: String?, val apiEndpoint: String?)
}
