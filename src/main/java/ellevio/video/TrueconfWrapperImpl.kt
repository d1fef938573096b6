/*
 * Drives the TrueConf SDK through a single conference call. start registers the call fragments and
 * an event-bus listener, then starts the SDK. makeCall stores the credentials and the conference
 * id and connects to the server, and SDK events delivered to BusListener carry the flow on to
 * login, dialling and teardown. Most work runs as tasks posted to a main-looper Handler, so the
 * string fields login, lastLogin, callTo and callingNumber act as a hand-off between the public
 * methods, the posted tasks and the event handler. A successful login dials the pending
 * conference. A finished call, a failed login or a logout schedules stop, which hangs up, logs
 * out, stops the SDK and zips the logs; makeCall and endCall do nothing until start has run.
 */
package ellevio.video

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast

import com.vc.TrueConfSDK
import com.vc.app.App
import com.vc.data.enums.ConnectionEvents
import com.vc.data.enums.LogType
import com.vc.data.preference.PreferencesManager
import com.vc.intent.EventCallRejected
import com.vc.intent.EventConferenceFinish
import com.vc.intent.EventHangUp
import com.vc.intent.EventLogin
import com.vc.intent.EventLogout
import com.vc.intent.EventServerConnectionStateChanged
import com.vc.jnilib.callbacks.LoginCallback.LoginResult
import com.vc.model.ActivitySwitcher
import com.vc.utils.file.AppFilesHelper
import com.vc.utils.file.CopyFileUtils
import com.vc.utils.file.LogsFilenameFilter
import com.vc.utils.info.DalvikProperties
import com.vc.utils.log.AdbHelper

import de.greenrobot.event.EventBus

import java.io.File

/**
 * The Log instance is used both for logging and, through getLogFileName, to find the folder
 * holding the wrapper's own logs and the zip target.
 */
class TrueconfWrapperImpl(private val context: Context, private val log: Log) :
    TrueconfWrapper {
    companion object {
        private const val TAG = "TrueconfWrapperImpl"
        /**
         * Milliseconds before repeating a plain-password login that loginAs rejected immediately.
         */
        private const val RETRY_LOGIN_DELAY = 1000L
        /**
         * Milliseconds between a call ending or a logout and stop running; a start call within
         * this window cancels the pending stop.
         */
        private const val STOP_DELAY = 3000L
    }

    /**
     * Set synchronously by start and cleared only at the end of the posted stop task, so a stop
     * still in progress counts as running.
     */
    private var isRunning: Boolean = false
    /**
     * Set by stop and cleared by start; the posted stop body checks it, so a start made before
     * that body runs cancels the teardown.
     */
    private var stopPending: Boolean = false
    /**
     * True only after a plain-password doLogin, allowing ACCESS_DENIED to retry once with the
     * encrypted flag; the encrypted attempt clears it again.
     */
    private var canRelogin: Boolean = false
    private var listener: TrueconfWrapper.Listener? = null
    private val handlerUI = Handler(Looper.getMainLooper())
    override var server: String = ""
    override var login: String = ""
    /**
     * The login actually submitted to the SDK; login is cleared on each attempt, so retries
     * restore it from here.
     */
    private var lastLogin: String = ""
    private var pass: String = ""
    /**
     * callTo holds the conference id waiting for a successful login; callingNumber holds it once
     * dialled, and a non-empty value means a call is in progress.
     */
    private var callTo: String = ""
    private var callingNumber: String = ""
    /**
     * Skipped once stop has cleared lastLogin, so a retry queued before stop cannot log in again.
     */
    private val retryLoginTask = Runnable {
        if (lastLogin.isNotEmpty()) {
            log.i(TAG, "#retryLoginTask $lastLogin")
            login = lastLogin
            doLogin(false)
        }
    }
    private val busListener = BusListener()

    private val stopTask = Runnable {
        stop()
    }

    /**
     * The SDK's static App context is given the application context rather than the context passed
     * in.
     */
    init {
        App.AppContext = context.applicationContext
    }

    /**
     * apply returns its receiver, so the SDK value is logged and returned unchanged.
     */
    private fun isConnectedToServer(): Boolean {
        return TrueConfSDK.getInstance().isConnectedToServer().apply {
            log.d(TAG, "#isConnectedToServer = $this")
        }
    }

    private fun isLoggedIn(): Boolean {
        return TrueConfSDK.getInstance().isLoggedIn().apply {
            log.d(TAG, "#isLoggedIn = $this")
        }
    }

    /**
     * Only cancels a pending login retry and schedules stop after STOP_DELAY; the logout itself
     * happens inside stop.
     */
    private fun logoutAndStop() {
        handlerUI.removeCallbacks(retryLoginTask)
        log.d(TAG, "#logoutAndStop stopTask")
        handlerUI.postDelayed(stopTask, STOP_DELAY)
    }

    /**
     * Runs after a successful login. callTo is cleared whether or not dialling succeeded, so a
     * later login event cannot dial twice; with nothing pending, the session is scheduled to stop.
     */
    private fun callTo() {
        if (callTo.isNotEmpty()) {
            if (isConnectedToServer() && isLoggedIn()) {
                log.d(TAG, "calling to $callTo")
                TrueConfSDK.getInstance().callTo(callTo)
                callingNumber = callTo
            } else {
                log.w(TAG, "cannot call to $callTo")
            }
            callTo = ""
        } else {
            logoutAndStop()
        }
    }

    /**
     * Clearing callingNumber first means that several end events for one call, such as a hang-up
     * followed by a conference finish, notify the listener only once.
     */
    private fun onCallFinished(error: String?) {
        if (callingNumber.isNotEmpty()) {
            callingNumber = ""
            handlerUI.post {
                listener?.onEndCall()
                logoutAndStop()
            }
        }
    }

    /**
     * Moves login into lastLogin and clears it, so each queued login is consumed by one attempt.
     * The SDK's final answer arrives later as EventLogin. Only a plain-password attempt that
     * loginAs rejects at once is retried after RETRY_LOGIN_DELAY.
     */
    private fun doLogin(encryptedPass: Boolean) {
        canRelogin = !encryptedPass
        handlerUI.post {
            if (login.isNotEmpty()) {
                val alreadyLoggedIn = isLoggedInAs(server, login)
                log.d(TAG, "log in as $login, $encryptedPass, already logged in: ${alreadyLoggedIn}")
                lastLogin = login
                login = ""

                val result = TrueConfSDK.getInstance().loginAs(lastLogin, pass, encryptedPass, false)

                log.i(TAG, "loginAs result = $result")

                if (!encryptedPass && !result) {
                    handlerUI.postDelayed(retryLoginTask, RETRY_LOGIN_DELAY)
                }
            }
        }
    }

    /**
     * The toast's view may be null, in which case the text is shown without centring.
     */
    private fun showToast(
        context: Context,
        errText: String
    ) = Toast.makeText(
        context,
        errText,
        Toast.LENGTH_LONG
    ).apply {
        view?.findViewById<TextView?>(android.R.id.message)?.apply {
            gravity = Gravity.CENTER
        }
        show()
    }

    /**
     * Cancels a pending retry and stop and clears stopPending before the isRunning check. A start
     * made during the STOP_DELAY window therefore keeps the running SDK instead of starting it
     * again.
     */
    override fun start() {
        handlerUI.removeCallbacks(retryLoginTask)
        handlerUI.removeCallbacks(stopTask)
        stopPending = false
        if (isRunning) {
            return
        }
        isRunning = true
        handlerUI.post {
            TrueConfSDK.getInstance().setPlaceCallFragment(OutgoingVideoCallFragment())
            TrueConfSDK.getInstance().setReceiveCallFragment(IncomingVideoCallFragment())

            // Unregistering first keeps busListener registered only once, even if an earlier
            // registration was never removed.
            EventBus.getDefault().unregister(busListener)
            EventBus.getDefault().register(busListener)

            log.i(TAG, "#start")

            TrueConfSDK.getInstance().start(context, "", true)
            TrueConfSDK.getInstance().trueConfSDKLogEnable = true
            TrueConfSDK.getInstance().startSavingLogs()
        }
    }

    // The SDK keeps its preferences manager private, so it is read via reflection
    private fun getPreferencesManager(): PreferencesManager? {
        val instance = TrueConfSDK.getInstance()
        val method = instance.javaClass.getDeclaredMethod("getPreferencesManager")
        method.isAccessible = true
        // The safe cast yields null if the invoked method returns something other than a
        // PreferencesManager.
        return method.invoke(instance) as? PreferencesManager
    }

    /**
     * Builds a fresh trueconf_logs folder in the cache, fills it from several sources and zips its
     * contents into zipFile. Each copy step swallows its own failures, so one missing source does
     * not stop the others.
     */
    private fun collectFiles(zipFile: File, filter: LogsFilenameFilter) {
        val folderFile = File("${AppFilesHelper.getCachePath().absolutePath}${File.separator}trueconf_logs")
        // Removing the old folder keeps files from an earlier collection out of this archive.
        if (folderFile.exists()) {
            folderFile.deleteRecursively()
        }
        folderFile.mkdir()
        // If the folder could not be created, nothing is collected and no zip is written.
        if (folderFile.exists() && folderFile.isDirectory) {
            AdbHelper.saveIPRouteLog()
            AdbHelper.saveNetStatLog()
            AdbHelper.saveGetProp()

            try {
                File(DalvikProperties.getAnrFileName())
                    .takeIf { it.exists() && it.isFile }
                    ?.let { CopyFileUtils.copyFile(it, File(folderFile, "anr.log")) }
            } catch (ignored: Throwable) {

            }
            try {
                val jniExternalStorageDirPath = AppFilesHelper.getJniExternalStorageDirPath()
                if (jniExternalStorageDirPath != null) {
                    CopyFileUtils.copyDirectory(
                        File(
                            "${jniExternalStorageDirPath}${File.separator}echo_debug"),
                        folderFile,
                        null
                    )
                }
            } catch (ignored: Throwable) {
            }

            try {
                CopyFileUtils.copyDirectory(
                    AppFilesHelper.getCachePath(),
                    folderFile,
                    filter
                )
            } catch (ignored: Throwable) {
            }

            // Only files copied successfully are recorded here, and they are deleted only after
            // the zip has been written.
            val movedLogs = mutableListOf<File>()
            try {
                // getLogFileName("") is used only to locate the directory of the wrapper's logs;
                // the tcvideochat_ prefix match ignores case.
                log.getLogFileName("")
                    .parentFile
                    ?.listFiles()
                    ?.filter { it.name.startsWith("tcvideochat_", true) }
                    ?.forEach {
                        try {
                            CopyFileUtils.copyFile(
                                it,
                                File(
                                    "${folderFile.absolutePath}${File.separator}${it.name}"))
                            // The wrapper's own tcvideochat_ logs are deleted from their source
                            // once the archive is written.
                            movedLogs.add(it)
                        } catch (ignored: Throwable) {
                        }
                    }
            } catch (ignored: Throwable) {
            }

            CopyFileUtils.collectInfoFiles(
                filter.notGeneratedSystemFileNamesSet,
                App.getAppContext().filesDir,
                folderFile
            )

            val filesToZip = folderFile.listFiles()

            // An empty or unreadable listing produces no zip and leaves the folder in place.
            val addSystemFiles = filesToZip != null && filesToZip.isNotEmpty()

            if (addSystemFiles) {
                try {
                    CopyFileUtils.zipFiles(filesToZip!!, zipFile)
                    // If zipping throws, these steps are skipped, so the original logs and the
                    // temporary folder both survive.
                    movedLogs.forEach { it.delete() }
                    folderFile.deleteRecursively()
                } catch (ignored: Throwable) {

                }
            }
        }
    }

    /**
     * Turns off system-log saving in the SDK preferences and stops logcat capture. It then writes
     * the zip at the path Log gives for the _trueconf.zip suffix and resets the JNI file log
     * levels to their defaults. Any failure is logged and ends the remaining steps.
     */
    private fun stopSavingLogs() {
        try {
            if (TrueConfSDK.getInstance().trueConfSDKLogEnable) {
                log.d(
                    "TrueConfSDK",
                    "stopSavingLogs"
                )
            }

            getPreferencesManager()?.putSaveSystemLog(false)

            App.getManagers().utils.logcat.stop()
            collectFiles(log.getLogFileName("_trueconf.zip"), LogsFilenameFilter())

            App.getManagers()
                .appLogic.jniManager
                .FileLogSetLevels(
                    LogType.JNILIB_LOG_DEFAULT.toInt(),
                    LogType.JNILIB_LOG_DEFAULT.toInt()
                )
        } catch (e: Throwable) {
            log.e(TAG, e.message)
        }
    }

    /**
     * Clears all call state synchronously so that later events and the retry task find nothing to
     * act on, while the SDK teardown itself is deferred to the posted task.
     */
    override fun stop() {
        if (!isRunning) {
            return
        }
        stopPending = true
        lastLogin = ""
        server = ""
        login = ""
        pass = ""
        callTo = ""
        // Captured before callingNumber is cleared so that the posted task still knows a call has
        // to be hung up.
        val activeCall = callingNumber
        callingNumber = ""
        // Dropping the listener stops onEndCall from being delivered after stop.
        listener = null
        handlerUI.removeCallbacks(retryLoginTask)
        handlerUI.post {
            // A start made in between clears stopPending, and a finished earlier stop clears
            // isRunning; in both cases this task does nothing.
            if (!isRunning || !stopPending) {
                return@post
            }
            log.i(TAG, "#stop")
            try {
                if (activeCall != "") {
                    callTo = ""
                    callingNumber = ""
                    TrueConfSDK.getInstance().hangup(false)
                }
                if (isLoggedIn()) {
                    TrueConfSDK.getInstance().logout()
                }
                EventBus.getDefault().unregister(busListener)
                stopSavingLogs()
                TrueConfSDK.getInstance().stop()
            } catch (e: Throwable) {
                log.e(TAG, e.message)
            }
            // Cleared even if teardown threw, so a later start can run again.
            isRunning = false
        }
    }

    /**
     * Brings the SDK call screen to the front for the dialled conference. This happens only while
     * the wrapper runs and the SDK is still connected and logged in.
     */
    override fun activateCall(context: Context) {
        handlerUI.post {
            if (isRunning && callingNumber.isNotEmpty() && isConnectedToServer() && isLoggedIn()) {
                log.d(TAG, "#activateCall $callingNumber")

                val intent = Intent(
                    context,
                    App.getActivity(ActivitySwitcher.ActivityType.CALL))
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_NO_ANIMATION)
                // Starting an activity from a non-Activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                if (context !is Activity) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                intent.putExtra("id", callingNumber)
                intent.putExtra("extra_is_audio_call", false)
                intent.putExtra("isConference", true)
                context.startActivity(intent)
            }
        }
    }

    /**
     * True only when checkServer returns a non-empty result and the server stored in the SDK
     * preferences equals the given string exactly.
     */
    private fun isConnectedTo(server: String): Boolean {
        val checked = TrueConfSDK
            .getInstance()
            .checkServer(server)
        if (checked.isEmpty()) {
            log.d(TAG, "isConnectedTo($server): checkServer failed")
            return false
        }
        return getPreferencesManager()?.serverIp == server
    }

    /**
     * Same check as isConnectedTo plus a match of the stored login; isLoggedIn is only logged, not
     * part of the result.
     */
    private fun isLoggedInAs(server: String, user: String): Boolean {
        val checked = TrueConfSDK
            .getInstance()
            .checkServer(server)
        if (checked.isEmpty()) {
            log.d(TAG, "isLoggedInAs($server): checkServer failed")
            return false
        }
        val preferencesManager = getPreferencesManager()
        val currentLogin = preferencesManager?.login

        log.d(
            TAG, "#isLoggedInAs: server: $server, user: $user, currentServer: ${preferencesManager?.serverIp}, currentLogin: $currentLogin, isLoggedIn: ${isLoggedIn()}")

        return preferencesManager?.serverIp == server && currentLogin == user
    }

    /**
     * If a call is already dialled, it is only brought to the front and the new arguments are
     * discarded. Otherwise the arguments are stored for the login and dial steps that follow.
     */
    override fun makeCall(
        server: String,
        login: String,
        pass: String,
        conferenceId: String,
        listener: TrueconfWrapper.Listener?
    ) {
        if (!isRunning) {
            return
        }
        log.d(TAG, "#makeCall $conferenceId")

        if (callingNumber.isNotEmpty()) {
            activateCall(context)
            return
        }

        this.server = server
        this.login = login
        this.pass = pass
        callTo = conferenceId
        this.listener = listener

        // When already connected to this server, it logs in directly. Otherwise it connects, and
        // the login waits for the SERVER_UPDATE event in BusListener. An empty checkServer result
        // ends the attempt with only a log entry.
        val connectTask: Runnable = object : Runnable {
            override fun run() {
                if (!isRunning) {
                    return
                }
                try {
                    log.d(TAG, "trying to connect to $server")
                    val checked = TrueConfSDK
                        .getInstance()
                        .checkServer(server)
                    if (checked.isEmpty()) {
                        log.d(TAG, "makeCall($server): checkServer failed")
                    } else if (isConnectedToServer() && isConnectedTo(server)) {
                        doLogin(false)
                    } else {
                        TrueConfSDK.getInstance().connectToServer(server)
                    }
                } catch (e: Throwable) {
                    log.e(TAG, e.message, e)
                    // Here this is the anonymous Runnable, so a thrown error re-posts the same
                    // task every 500 ms until it succeeds or isRunning turns false.
                    handlerUI.postDelayed(this, 500L)
                }
            }
        }
        handlerUI.post(connectTask)
    }

    /**
     * An id that differs from the dialled conference, or no call at all, only schedules stop
     * without hanging up. The listener is notified later through onCallFinished when the bus
     * delivers the end event.
     */
    override fun endCall(conferenceId: String) {
        if (!isRunning) {
            return
        }
        try {
            log.d(TAG, "#endCall $conferenceId (callingNumber = $callingNumber)")

            log.d(TAG, "isInConference = ${TrueConfSDK.getInstance().isInConference}")
            if (callingNumber.isEmpty() || conferenceId != callingNumber) {
                logoutAndStop()
                return
            }

            handlerUI.post {
                // Clearing callTo keeps a login success that arrives later from dialling again.
                callTo = ""
                TrueConfSDK.getInstance().hangup(false)
            }
        } catch (e: Throwable) {
            log.e(TAG, e.message, e)
        }
    }

    /**
     * Does nothing when no call has been dialled yet, even if a conference id is still waiting in
     * callTo.
     */
    override fun endCalls() {
        if (callingNumber.isNotEmpty()) {
            endCall(callingNumber)
        }
    }

    /**
     * EventBus delivers to the method named onEvent; its Any? parameter receives every posted
     * event, which is then dispatched by type.
     */
    inner class BusListener {
        fun onEvent(event: Any?) {
            if (event is EventServerConnectionStateChanged) {
                log.d(TAG, "on EventServerConnectionStateChanged: ${event.connectEvent}, ${event.error}")
                if (event.connectEvent == ConnectionEvents.LISENCE_USER_LIMIT) {
                    showToast(context, context.getString(R.string.msg_call_reject_cause_4))
                } else if (event.connectEvent == ConnectionEvents.SERVER_UPDATE && isConnectedToServer() && login.isNotEmpty()) {
                    doLogin(false)
                }
            } else if (event is EventConferenceFinish || event is EventHangUp || event is EventCallRejected) {
                log.i(TAG, "on ${event!!.javaClass.simpleName}")
                onCallFinished(null)
            } else if (event is EventLogin) {
                // The SDK has answered, so any queued plain-password retry is dropped.
                handlerUI.removeCallbacks(retryLoginTask)
                log.d(TAG, "on EventLogin: ${event.userId}")
                when (LoginResult.getType(event.loginResult)) {
                    // Example: makeCall leads to doLogin(false), which sets canRelogin;
                    // ACCESS_DENIED then leads to doLogin(true), which clears it, so a second
                    // ACCESS_DENIED does nothing.
                    LoginResult.ACCESS_DENIED -> handlerUI.post {
                        if (canRelogin && login.isEmpty()) {
                            if (lastLogin.isNotEmpty()) {
                                login = lastLogin
                                doLogin(true)
                            }
                        }
                    }
                    LoginResult.USER_ALREADY_LOGGEDIN, LoginResult.USER_LOGGEDIN_OK -> handlerUI.post {
                        callTo()
                    }
                    // A retry result is ignored and leaves the session as it is.
                    LoginResult.RETRY_LOGIN -> Unit
                    else -> handlerUI.post {
                        if (callingNumber.isEmpty()) {
                            listener?.onEndCall()
                            logoutAndStop()
                        } else {
                            onCallFinished(event.toString())
                        }
                    }
                }
            } else if (event is EventLogout) {
                log.d(TAG, "on EventLogout")
                // Clearing callingNumber keeps later end events from notifying the listener again
                // before the delayed stop runs.
                callingNumber = ""
                handlerUI.postDelayed(stopTask, STOP_DELAY)
            }
        }
    }
}
