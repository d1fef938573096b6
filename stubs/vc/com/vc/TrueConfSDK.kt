// Stand-in for the conferencing SDK (TrueConf, not served by any registry). No media engine or server
// is rebuilt: it keeps the connection, login and conference state the app drives and posts the SDK's
// events (com.vc.intent) on EventBus as each step happens.
package com.vc

import android.content.Context
import androidx.fragment.app.Fragment
import com.vc.data.enums.ConnectionEvents
import com.vc.data.preference.PreferencesManager
import com.vc.intent.EventCallRejected
import com.vc.intent.EventHangUp
import com.vc.intent.EventLogin
import com.vc.intent.EventLogout
import com.vc.intent.EventServerConnectionStateChanged
import com.vc.jnilib.callbacks.LoginCallback
import com.vc.security.LightHandler
import de.greenrobot.event.EventBus

class TrueConfSDK private constructor() {
    companion object {
        private val instance = TrueConfSDK()

        @JvmStatic
        fun getInstance() = instance
    }

    private val preferencesManager = PreferencesManager()
    private val lightHandler = LightHandler()
    private var context: Context? = null
    private var connected = false
    private var loggedIn = false
    private var conferenceId: String? = null

    var trueConfSDKLogEnable = false
    var isSavingLogs = false
        private set
    var placeCallFragment: Fragment? = null
        private set
    var receiveCallFragment: Fragment? = null
        private set

    val isInConference: Boolean get() = conferenceId != null

    fun start(context: Context, serverList: String, checkPermissions: Boolean) {
        this.context = context.applicationContext
        if (serverList.isNotEmpty()) connectToServer(serverList)
    }

    fun stop() {
        conferenceId = null
        loggedIn = false
        connected = false
        isSavingLogs = false
        context = null
    }

    fun startSavingLogs() {
        isSavingLogs = true
    }

    fun setPlaceCallFragment(fragment: Fragment) {
        placeCallFragment = fragment
    }

    fun setReceiveCallFragment(fragment: Fragment) {
        receiveCallFragment = fragment
    }

    /** The server's address as the SDK would use it, or "" when none is given. */
    fun checkServer(server: String): String = server.trim()

    fun connectToServer(server: String) {
        val address = checkServer(server)
        if (address.isEmpty()) return
        connected = true
        preferencesManager.serverIp = address
        EventBus.getDefault().post(EventServerConnectionStateChanged(ConnectionEvents.SERVER_UPDATE, null))
    }

    fun isConnectedToServer() = connected

    fun isLoggedIn() = loggedIn

    /** Logs in on the connected server; false when there is no connection. */
    fun loginAs(login: String, password: String, encryptedPassword: Boolean, remember: Boolean): Boolean {
        if (!connected || login.isEmpty()) return false
        val result = if (loggedIn && preferencesManager.login == login) {
            LoginCallback.LoginResult.USER_ALREADY_LOGGEDIN
        } else {
            LoginCallback.LoginResult.USER_LOGGEDIN_OK
        }
        loggedIn = true
        preferencesManager.login = login
        EventBus.getDefault().post(EventLogin(login, result.code))
        return true
    }

    fun logout() {
        if (!loggedIn) return
        loggedIn = false
        conferenceId = null
        EventBus.getDefault().post(EventLogout())
    }

    fun callTo(id: String) {
        if (loggedIn) conferenceId = id
    }

    fun acceptCall(accept: Boolean) {
        if (!accept && conferenceId != null) {
            conferenceId = null
            EventBus.getDefault().post(EventCallRejected())
        }
    }

    fun hangup(forAll: Boolean) {
        if (conferenceId == null) return
        conferenceId = null
        EventBus.getDefault().post(EventHangUp())
    }

    fun getHandler() = lightHandler

    private fun getPreferencesManager() = preferencesManager
}
