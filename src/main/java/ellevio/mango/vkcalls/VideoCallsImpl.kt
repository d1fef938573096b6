/*
 * Coordinates video calls. It joins conferences through a guest or user API and the SDK wrapper,
 * and tracks the one active call. It keeps a per-access-key table of sent invites that expire
 * after INVITE_TIMEOUT. It also turns incoming invite events into high-priority call notifications
 * that cancel themselves by alarm. The join flow runs from join (connectivity, server config,
 * active-call check, join parameters, VideoCallActivity) to joinConference, which connects and
 * retries once after a token error. The state shared between these paths is activeCall, invited
 * and recentInvites.
 */
package ellevio.mango.vkcalls

import android.app.AlarmManager
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.pelmebex.talker.R
import com.pelmebex.talker.main.MainActivity
import com.pelmebex.talker.main.details.videocalls.IncomingVideoCallActivity
import com.pelmebex.talker.main.details.videocalls.VideoCallActivity
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import ru.ok.android.api.core.ApiInvocationException
import ru.ok.android.externcalls.sdk.events.destroy.ConversationDestroyedInfo
import ru.ok.android.externcalls.sdk.events.end.ConversationEndReason
import ru.ok.android.externcalls.sdk.id.ParticipantId
import ellevio.api.myAccount
import ellevio.audio2.AudioMediator
import ellevio.errors.NetworkException
import ellevio.errors.VideoCallsApiException
import ellevio.http.HttpFileDownload
import ellevio.http.createHttpFileDownloader
import ellevio.mango.vkcalls.VideoCalls.Companion.INVITE_TIMEOUT
import ellevio.mango.vkcalls.classes.SimpleEventListener
import ellevio.mango.vkcalls.effects.CameraFrameEffect
import ellevio.messenger.AuthStorage
import ellevio.messenger.Profile
import ellevio.messenger.VcardStorage
import ellevio.messenger.VideoSessionMessage
import ellevio.notifications.NotificationBroadcastReceiver
import ellevio.notifications.NotificationType
import ellevio.notifications.VksNotifications
import ellevio.notifications.notificationCenter
import ellevio.sentry.actions.SentryVkVideoCall
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.singletons.Metrica
import ellevio.utils.CoroutineOperation
import ellevio.utils.isInternetAvailable
import ellevio.utils.uiHandler
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Listeners learn about call changes only through notifier, which fires whenever activeCall is
 * reassigned.
 */
class VideoCallsImpl(
    internal val context: Context,
    authStorage: AuthStorage,
    private val vcards: VcardStorage,
    private val audioMediator: AudioMediator
) : VideoCalls {

    companion object {
        private const val TAG = "VideoCalls"
    }

    private val notifier = VideoCallsNotifier()

    /**
     * The setter notifies listeners on every assignment, including setting null or the same call
     * again.
     */
    override var activeCall: VideoCall? = null
        private set(value) {
            field = value
            notifier.activeCallChanged()
        }

    /**
     * Invite expiry is posted here, so it runs on the UI handler's thread.
     */
    private val workerHandler: Handler = uiHandler
    private val vkSdkWrapper = VkSdkWrapper(context, Injekt.get<Profile>().deviceId)
    private val suvksInfoApi = SuvksInfoHttpApi(context)
    private val suvksUserApi = SuvksUserApiImpl(context, vkSdkWrapper, Injekt.get(), authStorage)
    private val suvksGuestApi = SuvksGuestApiImpl(context, vkSdkWrapper, Injekt.get())
    /**
     * Maps access key to invited account to invite time. Each change builds a new map and
     * reassigns the field, so a map already handed out is never altered afterwards.
     */
    private var invited: Map<String, Map<VksAccount, Long>> = mutableMapOf()
    /**
     * Holds the last shown invite timestamp per call id. handleInvite uses it to drop repeats
     * within INVITE_TIMEOUT.
     */
    private val recentInvites = mutableMapOf<VksCallId, Long>()

    // Records are fetched through the user API and kept in the cache folder.
    override val callRecords: VideoCallRecords = VideoCallRecordsImpl(
        suvksUserApi, Injekt.get(),
        createHttpFileDownloader(authStorage, HttpFileDownload.Config.toCacheStorage("VideoCallRecords"))
    )

    override fun addListener(listener: VideoCalls.Listener) = notifier.addListener(listener)

    override fun removeListener(listener: VideoCalls.Listener) = notifier.removeListener(listener)

    override fun setScreenCaptureIntent(intent: Intent?) = vkSdkWrapper.setScreenCaptureIntent(intent)

    /**
     * Falls back in order: the SDK nick unless null or empty, then the own vcard display name,
     * then the anonymous label. The setter writes only to the wrapper, so setting an empty nick
     * makes the getter fall through.
     */
    override var myNick: String
        get() = vkSdkWrapper.myNick.takeUnless { it.isNullOrEmpty() }
            ?: vcards.vcardOrNull(myAccount)?.displayName?.toString()
            ?: context.getString(R.string.videocall_participant_anonymous)
        set(value) {
            vkSdkWrapper.myNick = value
        }

    /**
     * Hangs up the active call before the user API, guest API and SDK state are erased.
     */
    fun eraseAll() {
        activeCall?.hangup(reason = "eraseAll")
        suvksUserApi.eraseAll()
        suvksGuestApi.eraseAll()
        vkSdkWrapper.eraseAll()
    }

    override suspend fun createJoinUrl() = suvksUserApi.createJoinUrl()

    override fun join(
        context: Context, lifecycle: Lifecycle,
        params: JoinParameters.Options,
        onProgress: VideoCallProgress
    ) {
        // Offline: only a metric and onError are reported. onStart is never called, and no
        // coroutine is launched.
        if (!context.isInternetAvailable()) {
            Metrica.reportEvent(Metrica.Events.CALL_NO_CONNECTION_MAKE_CALL)
            onProgress.onError(params, NetworkException.InternetUnavailable())
            return
        }

        // The operation is cancelled when the lifecycle is destroyed, and the observer then
        // removes itself. After that isActive is false, so neither onDone nor onError reaches the
        // caller.
        val operation = CoroutineOperation()
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                operation.cancel()
                lifecycle.removeObserver(this)
            }
        })

        onProgress.onStart(params)
        operation.launchOnMain {
            try {
                // Suspends until the config callback. Config errors are only logged, so the join
                // continues with whatever config the wrapper received.
                getServerConfig()
                if (!isActive) return@launchOnMain

                // Checked after the suspension, so a call that became active while the config was
                // loading still stops this join.
                throwIfActiveCall(params)

                val call = SentryVkVideoCall.existingCall(VksCallId(params.accessKey, params.sessionIdToJoin))
                call?.setGuest(isGuest = params.isGuest)

                val api = suvksApi(params)
                var joinParameters = api.connectConference(options = params)

                if (isActive) {
                    // Lets the caller change the options returned by the server before the call
                    // screen is opened with them.
                    val options = onProgress.onUpdateParameters(joinParameters.options)
                    joinParameters = joinParameters.copy(options = options)

                    showConference(context, joinParameters)
                    onProgress.onDone(joinParameters)
                }
            } catch (e: Throwable) {
                Log.e(TAG, e)
                // Errors are logged always but delivered only while the operation is still active.
                if (isActive) {
                    onProgress.onError(params, e)
                }
            }
        }
    }

    private fun showConference(activityContext: Context, conference: JoinParameters) {
        activityContext.startActivity(
            VideoCallActivity.intentToJoinCall(activityContext, conference)
        )
    }

    private fun suvksApi(params: JoinParameters.Options): SuvksApi =
        if (params.isGuest) suvksGuestApi else suvksUserApi

    /**
     * Returns the invites for the key minus accounts already present in the active call. For
     * example, invited {A: t1, B: t2} with A in the call gives {B: t2}. The filter uses the active
     * call's participants whatever its access key.
     */
    override fun getInvited(accessKey: String): Map<VksAccount, Long> {
        val invitedUsers = invited[accessKey] ?: return emptyMap()
        val joined = activeCall?.participants?.all?.keys?.map { VksAccount(it.id) }?.toSet()
        return if (joined != null) {
            invitedUsers.filterKeys { it !in joined }
        } else {
            invitedUsers
        }
    }

    override fun getInviteTime(accessKey: String, id: ParticipantId): Long? =
        invited[accessKey]?.get(VksAccount(id.id))

    /**
     * Sends the invites, then records only newly invited accounts with the current time. Accounts
     * already present keep their first time, so a repeat invite does not extend their timeout.
     */
    override suspend fun invite(accessKey: String, sessionId: String?, abonentIds: List<Long>) {
        val invitesSent = suvksUserApi.invite(accessKey, sessionId, abonentIds)

        val now = Clock.utc()
        val toNotify = mutableMapOf<VksAccount, Long>()
        invited = invited.toMutableMap().apply {
            val todo = this[accessKey]?.toMutableMap() ?: mutableMapOf()
            for (id in invitesSent.values.map { VksAccount(it) }) {
                if (todo[id] != null) continue
                toNotify[id] = now
                todo[id] = now
            }
            this[accessKey] = todo
        }
        val call = activeCall
        // The call is told only about accounts added by this invite, and only if it belongs to the
        // same access key.
        if (call != null && call.parameters.options.accessKey == accessKey) {
            call.eventHandler.onInvite(toNotify)
        }

        // The 100 ms margin makes entries from this batch older than INVITE_TIMEOUT when checked,
        // as the expiry test uses a strict greater-than.
        val waitListTimeout = INVITE_TIMEOUT + 100
        workerHandler.postDelayed({
            expireInvitedParticipants(accessKey)
        }, waitListTimeout)
    }

    /**
     * Drops entries older than INVITE_TIMEOUT and removes the key once none are left. If the key
     * is absent, the return leaves the function without reassigning invited or notifying the call.
     */
    private fun expireInvitedParticipants(accessKey: String) {
        val now = System.currentTimeMillis()
        val toRemove = mutableMapOf<VksAccount, Long>()
        invited = invited.toMutableMap().apply {
            val todo = this[accessKey]?.toMutableMap() ?: return
            todo.filterTo(toRemove) { (_, time) ->
                now - time > INVITE_TIMEOUT
            }
            toRemove.keys.forEach { id -> todo.remove(id) }

            if (todo.isEmpty()) {
                remove(key = accessKey)
            } else {
                set(key = accessKey, value = todo)
            }
        }
        val call = activeCall
        if (call != null && call.parameters.options.accessKey == accessKey) {
            call.eventHandler.onInviteTimeout(vksAccounts = toRemove.keys)
        }
    }

    /**
     * Throws ConferenceAlreadyConnected for the same access key and AnotherConferenceExists for a
     * different one.
     */
    private fun throwIfActiveCall(params: JoinParameters.Options) {
        val call = activeCall ?: return
        throw if (call.parameters.options.accessKey == params.accessKey) {
            VideoCallsApiException.ConferenceAlreadyConnected()
        } else {
            VideoCallsApiException.AnotherConferenceExists()
        }
    }

    /**
     * The active-call check runs before the try, so its exception reaches the caller instead of
     * the catch. Other failures are logged, reported to the call through the listener, and end
     * with the SDK state erased.
     */
    override suspend fun joinConference(joinTo: JoinParameters): VideoCall? {
        throwIfActiveCall(joinTo.options)

        Log.d(TAG, "#joinConference $joinTo")

        // Capacity 1 with trySend lets the SDK callbacks post without suspending. The result is
        // null on success or the error; the first value sent is what receive gets.
        val errors = Channel<Throwable?>(1)
        val listener = SimpleEventListener(TAG)
        // The call reports back through this delegate. It uses the API matching the guest flag and
        // this class's invite times.
        val delegate = object : VideoCall.Delegate {

            override val suvksApi: SuvksApi = suvksApi(joinTo.options)

            // activeCall is cleared only if this call is the active one. Cleanup runs only when no
            // call remains, and the feedback screen is shown for every ended call.
            override fun onCallEnded(call: VideoCall) {
                listener.call = null
                if (activeCall == call) {
                    activeCall = null
                }
                if (activeCall == null) {
                    onAllCallsEnded(call)
                }
                MainActivity.showVideoCallFeedback(call.parameters.options.accessKey)
            }

            // Guests get their token reset so it is not reused. The camera frame interceptor is
            // released in every case.
            private fun onAllCallsEnded(lastCall: VideoCall) {
                if (lastCall.parameters.options.isGuest) {
                    vkSdkWrapper.resetToken()
                }
                CameraFrameEffect.releaseInterceptor()
            }

            override fun getInviteTime(accessKey: String, id: ParticipantId) =
                this@VideoCallsImpl.getInviteTime(accessKey, id)
        }

        try {
            SentryVkVideoCall.existingCall(joinTo.callId)?.startJoin()

            // Allows a single retry after an ApiInvocationException. A second one is rethrown.
            var watchTokenError = true
            while (true) {
                Log.d(
                    TAG,
                    "myId = ${joinTo.myParticipantId}, join to ${joinTo.options.accessKey} - ${joinTo.vkJoinLink}"
                )

                val conversation = vkSdkWrapper.joinByLink(
                    joinTo.vkJoinLink,
                    joinTo.myParticipantId,
                    joinTo.options.cameraOn,
                    { errors.trySend(null) },
                    { errors.trySend(it) },
                    listener
                )

                // Bound to the listener before waiting, so events arriving during the join already
                // reach this call object.
                listener.call =
                    VideoCallImpl(context, vcards, audioMediator, delegate, joinTo, conversation)

                // A null result means the join succeeded and the loop ends.
                val error = errors.receive() ?: break
                // The failed conversation is released before either retrying or throwing.
                conversation.release()

                if (error is ApiInvocationException) {
                    vkSdkWrapper.resetToken()
                    if (!watchTokenError) {
                        throw error
                    }
                    watchTokenError = false

                    val suvksApi = suvksApi(joinTo.options)
                    // When the API cannot recover its state for this user, the original error is
                    // rethrown instead of retried.
                    if (!suvksApi.checkAndRecoverState(joinTo.myId)) {
                        throw error
                    }

                } else {
                    throw error
                }
            }

            // The call becomes active only after a successful join. The setter notifies listeners
            // before start is called.
            activeCall = listener.call
            activeCall?.start()

            SentryVkVideoCall.existingCall(joinTo.callId)?.endJoin(null)

            Log.d(TAG, "joined to ${joinTo.options.accessKey}")

        } catch (e: Throwable) {
            Log.e(TAG, e)
            // onDestroyed passes the error on to the call's onCallEnd.
            listener.onDestroyed(ConversationDestroyedInfo(ConversationEndReason.Error(e)))
            vkSdkWrapper.eraseAll()
        }
        return activeCall
    }

    /**
     * Config values are passed to the wrapper even on error, so they may be null then. The error
     * is consumed and never rethrown.
     */
    private suspend fun getServerConfig() {
        val errors = Channel<Throwable?>(1)
        suvksInfoApi.getConfig { config, error ->
            vkSdkWrapper.setServerConfig(config?.appHost, config?.appEnv, config?.appKey)
            if (error != null) {
                Log.e(TAG, error.message)
            }
            errors.trySend(error)
        }
        errors.receive()
    }

    /**
     * An invite for the same call id within INVITE_TIMEOUT of the last shown one is ignored. For
     * example, with a last ts of 1000, ts = 1000 + INVITE_TIMEOUT is dropped and anything later is
     * shown.
     */
    override fun handleInvite(ts: Long, callId: VksCallId, from: String) {
        val exist = recentInvites[callId]
        Log.d(TAG, "#handleInvite  exist = $exist")

        if (exist != null && ts - exist <= INVITE_TIMEOUT) {
            Log.i(TAG, "#handleInvite ignore recent accessKey")
            return
        }
        // Stored only when a notification is shown, so ignored repeats do not push the window
        // forward.
        recentInvites[callId] = ts

        // The notification is muted while a call is active or audio is in voice communication.
        val muted = activeCall != null || audioMediator.inVoiceCommunication
        Log.i(TAG, "#handleInvite show notification, muted = $muted")
        newVksInviteNotification(ts, callId, from, muted)
    }

    override fun handleDismiss(ts: Long, callId: VksCallId) {
        Log.d(TAG, "#handleDismiss $callId, ts=$ts")
        // The invite is answered elsewhere or timed out: its notification and incoming screen go.
        notificationCenter.vksNotificationsList.cancelInviteNotification(context, callId)
        uiHandler.post { IncomingVideoCallActivity.cancel(callId) }
    }

    /**
     * Dismissed locally first, then the decline is sent to the user API.
     */
    override fun decline(ts: Long, callId: VksCallId) {
        Log.d(TAG, "#decline $callId, ts=$ts")
        handleDismiss(ts, callId)
        suvksUserApi.decline(callId.accessKey, callId.sessionId)
    }

    override fun handleMissed(ts: Long, callId: VksCallId, from: String) {
        Log.d(TAG, "#handleMissed $callId from $from, ts=$ts")
        handleDismiss(ts, callId)
    }

    override fun handleSessionUpdate(update: VideoSessionMessage) {
        // The recording state of the active call follows the session's last started record.
        val records = update.data.records
        uiHandler.post {
            // Applies only when the active call is a VideoCallImpl for the same call id as the
            // update.
            val call = activeCall as? VideoCallImpl ?: return@post
            if (call.parameters.callId != update.data.id) return@post
            call.setActiveRecording(records.findLast { it.state == VideoSessionMessage.CalculatedInfo.Record.State.STARTED })
        }
    }

    private fun newVksInviteNotification(
        whenMs: Long,
        callId: VksCallId,
        from: String,
        muted: Boolean
    ) {
        // The contact and its avatar are resolved before posting, on the calling thread.
        val contact = notificationCenter.vksNotificationsList.contactFromRoster(from)
        notificationCenter.vksNotificationsList.notificationAvatar(contact)

        uiHandler.post {
            Log.d(TAG, "#newVksInviteNotification $from > ${contact.name}, ts=$whenMs")

            val cancelIntent = VksNotifications.inviteCancellationIntent(context, callId)
            // FLAG_CANCEL_CURRENT replaces any earlier cancel intent, so the alarm and the delayed
            // task below share this one-shot intent; the decline action reports a rejection.
            val pendingCancelIntent = PendingIntent.getBroadcast(
                context, 0, cancelIntent,
                NotificationBroadcastReceiver.immutableFlag or PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_CANCEL_CURRENT
            )
            val pendingDeclineIntent = PendingIntent.getBroadcast(
                context, 0, VksNotifications.inviteDeclineIntent(context, callId),
                NotificationBroadcastReceiver.immutableFlag or PendingIntent.FLAG_UPDATE_CURRENT
            )

            // The lambda fills the base builder from newInviteNotification with call-specific
            // intents, actions and text.
            val notification = notificationCenter.vksNotificationsList.newInviteNotification(
                context,
                callId,
                contact,
                NotificationType.N015_INVITE_VKS,
                true
            ) { notification, title, contact ->
                val showIntent = notificationCenter.buildShowVksInviteIntent(
                    inviteTime = whenMs,
                    from = from,
                    callId = callId,
                    autoJoin = false
                )

                val answerIntent = notificationCenter.buildShowVksInviteIntent(
                    inviteTime = whenMs,
                    from = from,
                    callId = callId,
                    autoJoin = true
                )

                val defaultMessage = context.resources.getString(
                    R.string.videocall_push_invite_notice,
                    contact.name.toString()
                )
                // Not auto-cancelled, so the invite stays until dismissed, declined or cancelled
                // by the timeout below.
                notification
                    .setFullScreenIntent(showIntent, true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_CALL)
                    .setContentIntent(showIntent)
                    .setAutoCancel(false)
                    .setShowWhen(true)
                    .setWhen(whenMs)

                    .addAction(
                        R.drawable.notification_center_icon_answer,
                        context.getString(R.string.sip_connect),
                        answerIntent
                    )

                    .addAction(
                        R.drawable.notification_center_icon_decline,
                        context.getString(R.string.call_service_action_decline),
                        pendingDeclineIntent
                    )

                    .setContentText(defaultMessage)
                    .setStyle(
                        NotificationCompat.InboxStyle()
                            .setBigContentTitle(title)
                            .addLine(defaultMessage)
                    )
            }

            Log.d(TAG, "#vksInviteNotification: show")

            notificationCenter.vksNotificationsList.showInviteNotification(
                notification,
                muted
            )

            // Without an AlarmManager the notification is still shown, but nothing schedules its
            // timeout.
            val alarm = ContextCompat.getSystemService(context, AlarmManager::class.java)
            if (alarm == null) {
                Log.e(TAG, "No alarm manager")
                return@post
            }

            val alarmTime = System.currentTimeMillis() + INVITE_TIMEOUT

            // From Android 12 on, without exact-alarm permission, an inexact alarm is combined
            // with a handler task that fires at INVITE_TIMEOUT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarm.canScheduleExactAlarms()) {
                Log.w(TAG, "#invite: has no alarm permission")
                // Without exact alarm permission also cancel the invite from a delayed handler task
                uiHandler.postDelayed({
                    // FLAG_NO_CREATE returns the existing cancel intent, or null if none exists. A
                    // one-shot intent that was already sent no longer exists, so in that case the
                    // task does nothing.
                    val pendingCancelNotification = PendingIntent.getBroadcast(
                        context,
                        0,
                        cancelIntent,
                        NotificationBroadcastReceiver.immutableFlag or PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_ONE_SHOT
                    )
                    if (pendingCancelNotification != null) {
                        pendingCancelNotification.send()
                        // After sending it here, the alarm holding the same intent is cancelled so
                        // it does not fire later.
                        alarm.cancel(pendingCancelNotification)
                    }
                }, INVITE_TIMEOUT)
                alarm.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingCancelIntent)
            } else {
                // With permission, the exact alarm cancels the invite on time even in idle mode.
                alarm.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    alarmTime,
                    pendingCancelIntent
                )
            }
        }
    }

}
