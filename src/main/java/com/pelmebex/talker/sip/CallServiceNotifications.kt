/*
 * Drives the call service's notifications: it listens to the active-call storage, picks a
 * notification channel for each call's state, builds the notification with buttons for that state,
 * and decides which notification holds the service's foreground slot. Listener callbacks post
 * showCall to the service command handler, where showCall sorts the call and either starts or
 * updates its notification, or drops it when the call is missed. callNoticeMap and
 * currentForeground are shared state: each notificationId keeps one stable int id, and at most one
 * of those ids is the foreground one. initialize registers the listener and release removes it,
 * and both refresh the keep-alive status notification.
 */
package com.pelmebex.talker.sip

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.text.SpannableStringBuilder
import androidx.annotation.IntRange
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import com.pelmebex.sip.IAccount
import com.pelmebex.sip.ICall
import com.pelmebex.sip.ICallManager
import com.pelmebex.talker.App
import com.pelmebex.talker.CallService
import com.pelmebex.talker.R
import com.pelmebex.talker.TrampolineActivity
import com.pelmebex.talker.main.details.call.CallActivity
import com.pelmebex.talker.main.details.call.CallFeedback
import com.pelmebex.talker.main.details.call.HeadsetButtonListener
import ellevio.settings
import ellevio.api.myAccount
import ellevio.audio2.AudioMediator
import ellevio.classes.ConnectionQuality
import ellevio.mango.Calls.MangoCalls
import ellevio.messenger.ActiveCallStorage
import ellevio.messenger.AggregatedContact
import ellevio.messenger.AuthStorage
import ellevio.messenger.Call
import ellevio.messenger.CallStates
import ellevio.messenger.CallsTechInfo
import ellevio.messenger.Profile
import ellevio.messenger.SipConnectivityMonitor
import ellevio.messenger.Statistics
import ellevio.messenger.VcardStorage
import ellevio.notifications.CallNotifications
import ellevio.notifications.NotificationBroadcastReceiver
import ellevio.notifications.NotificationType
import ellevio.notifications.notificationCenter
import ellevio.singletons.BriefLog
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.singletons.Metrica
import ellevio.ui.dialogs.CallPermissionsDialog
import ellevio.utils.appendSpanned
import ellevio.utils.contains
import ellevio.utils.currentStackTrace
import ellevio.utils.generateUniqueInt
import ellevio.utils.isPhoneNumberInternalOrSip
import ellevio.utils.uiHandler
import uy.kohesive.injekt.api.get
import uy.kohesive.injekt.injekt

/**
 * Класс управления нагловязчивыми данностями на уровне службы. Они монопольно управляют ForegroundService-ом.
 */
class CallServiceNotifications(
        private val service: CallService,
        private val profile: Profile,
        private val authStorage: AuthStorage,
        private val sipMonitor: SipConnectivityMonitor,
        private val vcardStorage: VcardStorage,
        private val activeCalls: ActiveCallStorage,
        private val callsTechInfo: CallsTechInfo,
        private val quality: ConnectionQuality,
        private val audioMediator: AudioMediator,
) {
    companion object {
        private const val TAG = "CallServiceNotifications"

        /**
         * Builds the prompt line and then an optional company line. The company line is empty for
         * a null company and for ROOM or CLIR contacts. For ROSTER contacts it holds department
         * and position on separate lines. For other contact types it holds the company name.
         */
        fun getNotificationText(context: Context, contact: AggregatedContact, @StringRes prompt: Int): CharSequence {
            val company = contact.company
            val companyText = if (company == null || contact.type == AggregatedContact.AggregatedType.ROOM || contact.type == AggregatedContact.AggregatedType.CLIR) {
                ""
            } else {
                when {
                    contact.type == AggregatedContact.AggregatedType.ROSTER && (company.department.isNotEmpty() || company.position.isNotEmpty()) -> {
                        // Both parts are joined even if one is empty, so department "Sales" with
                        // an empty position gives "\nSales\n".
                        listOf(company.department, company.position)
                                .joinToString(prefix = "\n", separator = "\n")
                    }
                    contact.type != AggregatedContact.AggregatedType.ROSTER && company.name.isNotEmpty() -> "\n${company.name}"
                    else -> ""
                }
            }

            val text = SpannableStringBuilder().apply {
                // The prompt and the company line are appended with different flag values, so they
                // go through appendSpanned differently.
                appendSpanned(context.getString(prompt), true)
                if (companyText.isNotEmpty()) appendSpanned(companyText, false)
            }
            return text
        }

        /**
         * Used for notice ids and for PendingIntent request codes. Each button gets its own code,
         * so FLAG_UPDATE_CURRENT on one button's intent does not overwrite another's.
         */
        fun nextRequestId() = generateUniqueInt()
    }

    /**
     * debug only
     */
    private var debugDoubleInit = false

    private val mangoCalls: MangoCalls get() = injekt.get()
    private val statistics: Statistics get() = injekt.get()

    fun showCall(callId: String) {
        // Nothing is shown or removed when the settings for the current foreground state turn call
        // notifications off.
        if (!settings.callNotifications(service.foreground).enabled) return

        // An unknown or already removed callId is a no-op.
        val call = activeCalls.callById(callId) ?: return
        // A ringing incoming call goes to the DND channel if it is silenced, if another call is
        // still live, or if the profile is in DND mode. For example, a second incoming call during
        // a connected one gets N02_CALL_DND.
        val channelType = if (call.isRingingIncoming()) {
            if (call.isSilenced || hasActiveCall(call) || !isRingingAllowed()) {
                NotificationType.N02_CALL_DND
            } else {
                NotificationType.N01_INCOMING_CALL
            }
        } else if (call.isMissed()) {
            NotificationType.N03_MISSED_CALL
        } else {
            NotificationType.N04_ACTIVE_CALL
        }

        // Building also registers a notice for the call through noticeForCall, so even a missed
        // call gets an entry in callNoticeMap at this point.
        val notification = buildCallNotification(call, channelType)

        if (call.isMissed()) {
            Log.d(TAG, "starting missed call notification ${call.notificationId}")
            // For a missed call the built notification is not posted here. Its notice is removed
            // instead, and if it held the foreground slot, another notice is promoted.
            stopForegroundNotification(call.notificationId)
        } else {
            startForegroundNotification(call.notificationId, notification)
        }
    }

    /**
     * True when no notice exists, or when the only one belongs to this notificationId. With
     * notices for "a" and "b", neither call counts as single.
     */
    private fun isSingleForeground(notificationId: String) = when (callNoticeMap.size) {
        0 -> true
        1 -> callNoticeMap.keys.firstOrNull() == notificationId
        else -> false
    }

    /**
     * id is the Android notification id and the request code for the call-screen intents.
     * callNotification is the last one built, and it is kept so the notice can later be promoted
     * to foreground.
     */
    class CallNotice(val id: Int, var callNotification: CallNotifications.CallNotification?)

    /**
     * notificationId -> [CallNotice]
     */
    private val callNoticeMap = mutableMapOf<String, CallNotice>()

    /**
     * id of foreground notification
     */
    private var currentForeground = -1

    private fun hasActiveCall(except: Call): Boolean = activeCalls.items().contains { it.callId != except.callId && !it.isEnded() }
    private fun isRingingAllowed() = !profile.isDndMode

    /**
     * The first lookup creates the notice with a fresh id, and later lookups reuse it. The id
     * therefore stays fixed for the call's whole life, which lets updates replace the same
     * notification.
     */
    private fun noticeForCall(notificationId: String) = callNoticeMap.getOrPut(notificationId) { CallNotice(nextRequestId(), null) }

    private fun startForegroundNotification(notificationId: String, callNotification: CallNotifications.CallNotification) {
        // Read from the map as it is on entry. When called from showCall, the notice was already
        // added while the notification was being built.
        var single = isSingleForeground(notificationId)
        val notice = noticeForCall(notificationId)
        val oldCallNotification = notice.callNotification
        notice.callNotification = callNotification
        // A change of channel, for example from N01_INCOMING_CALL to N04_ACTIVE_CALL once a call
        // is answered, tears down the current foreground notification. The new one is then forced
        // to start as foreground.
        if (oldCallNotification != null && oldCallNotification.channelType != callNotification.channelType) {
            // Тип канала сменился — гасим текущую
            stopForegroundNotifications()
            currentForeground = -1
            single = true
        }
        // Only one notice holds the foreground slot. Any other call's notification is posted as a
        // plain active-call notification under its own id.
        if (single && currentForeground == -1) {
            currentForeground = notice.id
            notificationCenter.callNotificationsList.startForeground(notice.id, callNotification)
        } else {
            notificationCenter.callNotificationsList.showActiveCall(notice.id, callNotification)
        }
    }

    /**
     * Removes the notice for notificationId; an unknown id is a no-op. A non-foreground notice is
     * just cancelled. If the notice was foreground, the foreground is stopped and the first
     * remaining notice in insertion order is promoted.
     */
    fun stopForegroundNotification(notificationId: String) {
        BriefLog.i(TAG, "#ForegroundNotification stop $notificationId [${callNoticeMap.size}]")
        val notice = callNoticeMap[notificationId] ?: return
        callNoticeMap.remove(notificationId)
        if (notice.id != currentForeground) {
            notificationCenter.callNotificationsList.cancelActiveCall(service, notice.id)
            return
        }
        // Changing foreground notification
        stopForegroundNotifications()
        currentForeground = -1
        // currentForeground takes the next notice's id even when that notice has no notification
        // yet to start.
        callNoticeMap.values.firstOrNull()?.let { next ->
            next.callNotification?.let { cn ->
                notificationCenter.callNotificationsList.startForeground(next.id, cn)
            }
            currentForeground = next.id
        }
    }

    /**
     * Passes the current foreground id but does not reset currentForeground. Callers that switch
     * the foreground set it back to -1 themselves.
     */
    fun stopForegroundNotifications() {
        BriefLog.i(TAG, "#ForegroundNotification stop null")
        notificationCenter.callNotificationsList.stopForegroundNotifications(service, currentForeground)
    }

    /**
     * Uses the notice id as the request code, so the content intent and the full-screen intent of
     * one call share that code and differ in the string passed to CallActivity.intent.
     */
    private fun buildShowCallIntent(requestCode: Int, isFullScreenIntent: Boolean, callId: String): PendingIntent {
        val intent = CallActivity.intent(service, if (isFullScreenIntent) "FullScreenIntent" else "openIntent").apply {
            if (isFullScreenIntent) {
                putExtra("fullscreen_intent", true)
            }
        }
        return PendingIntent.getActivity(service, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or NotificationBroadcastReceiver.immutableFlag)
    }

    private fun buildServiceIntent(
            extraData: String,
            @IntRange(from = 0) requestCode: Int,
            action: CallService.Actions
    ): PendingIntent {
        // Hold, unhold, mute and drop are sent straight to CallService through getService with no
        // UI. Every other action, including answer and call back, goes through TrampolineActivity
        // as an activity intent.
        return when (action) {
            CallService.Actions.ACTION_HOLD_CALL,
            CallService.Actions.ACTION_UNHOLD_CALL,
            CallService.Actions.ACTION_MUTE_CALL,
            CallService.Actions.ACTION_DROP_CALL -> buildHeadlessIntent(extraData, requestCode, action)
            else -> buildInteractiveIntent(extraData, requestCode, action)
        }
    }

    private fun buildInteractiveIntent(
            extraData: String,
            @IntRange(from = 0) requestCode: Int,
            action: CallService.Actions
    ): PendingIntent {
        val context = App.instance
        val nextIntent = TrampolineActivity.intentCallService(context, extraData, requestCode, action)
        return PendingIntent.getActivity(context, requestCode, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT or NotificationBroadcastReceiver.immutableFlag)
    }

    private fun buildHeadlessIntent(
            extraData: String,
            @IntRange(from = 0) requestCode: Int,
            action: CallService.Actions
    ): PendingIntent {
        val context = App.instance
        // The service receives the action name and the extra data under "CALL_ID".
        val nextIntent = Intent(context, CallService::class.java).apply {
            setAction(action.value)
            putExtra("CALL_ID", extraData)
        }
        return PendingIntent.getService(context, requestCode, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT or NotificationBroadcastReceiver.immutableFlag)
    }

    private fun buildCallNotification(
            call: Call,
            channelType: NotificationType,
    ): CallNotifications.CallNotification {
        // contextId becomes null when it is not a numeric string, so the lookup then runs without
        // a context id.
        val contact = notificationCenter.callNotificationsList.contactFromCallNumber(
                call.remoteContact.number, call.contextId?.toLongOrNull(),
                false, call.remoteContact.displayName
        )
        val notice = noticeForCall(call.notificationId)
        // A missed call opens the recent-calls list, and any other call opens the call screen for
        // this notice.
        val contentIntent = if (call.isMissed()) {
            notificationCenter.buildShowRecentCallsIntent(service)
        } else {
            buildShowCallIntent(notice.id, false, call.callId)
        }

        // cancelable and ongoing are always opposites: ended or missed calls can be swiped away
        // and auto-cancel, and live calls stay ongoing.
        val cancelable = call.isMissed() || call.isEnded()
        val ongoing = !call.isMissed() && !call.isEnded()
        // Sticky only for a connecting call while no other call is live; the log line reports it
        // as the insistent flag.
        val sticky = call.isCallConnecting() && !hasActiveCall(call)
        Log.v("calls", "#buildCallNotification isInsistent: $sticky, channelType: $channelType")
        // The block adds the buttons for the call's state and returns the status text. That text
        // then fills both the content text and the big-text style.
        val callNotification = notificationCenter.callNotificationsList.newCallNotification(service, call.remoteContact.number, contact, channelType, sticky) { builder, title, _ ->
            val statusText = when (call.status.state) {
                // Outgoing ringing offers only end call. Incoming ringing offers decline and
                // accept, with high priority, the call category and a full-screen intent.
                CallStates.RINGING -> {
                    if (call.direction == ICall.Direction.OUTBOUND) {
                        builder.addAction(
                                R.drawable.notification_center_icon_end_call,
                                service.getString(R.string.call_service_action_end_call),
                                buildServiceIntent(call.callId, nextRequestId(), CallService.Actions.ACTION_DROP_CALL)
                        )
                        service.getString(R.string.call_status_ringing)
                    } else {
                        builder.addAction(
                                R.drawable.notification_center_icon_decline,
                                service.getString(R.string.call_service_action_decline),
                                buildServiceIntent(call.callId, nextRequestId(), CallService.Actions.ACTION_DROP_CALL)
                        ).addAction(
                                R.drawable.notification_center_icon_answer,
                                service.getString(R.string.call_service_action_accept),
                                buildServiceIntent(call.callId, nextRequestId(), CallService.Actions.ACTION_ANSWER_CALL)
                        ).setPriority(Notification.PRIORITY_HIGH)
                                .setCategory(Notification.CATEGORY_CALL)
                        builder.setFullScreenIntent( // bring up calling activity
                            buildShowCallIntent(notice.id, true, call.callId), true
                        )
                        getNotificationText(service, contact, R.string.call_service_incoming)
                    }
                }
                // call.duration() is in milliseconds and is divided down to seconds: 65000 becomes
                // 65, which is then formatted by Clock.
                CallStates.CONNECTED -> {
                    builder.addAction(
                            R.drawable.notification_center_icon_end_call,
                            service.getString(R.string.call_service_action_end_call),
                            buildServiceIntent(call.callId, nextRequestId(), CallService.Actions.ACTION_DROP_CALL)
                    )
                    val text = if (call.direction == ICall.Direction.OUTBOUND) {
                        service.getString(R.string.call_service_outgoing)
                    } else {
                        service.getString(R.string.call_service_incoming)
                    }
                    "$text ${Clock.formatDuration(call.duration() / 1000)}"
                }
                // An incoming connecting call gets accept, and then end call is added in both
                // directions, so the inbound case shows accept before end call.
                CallStates.CONNECTING -> {
                    val text = if (call.direction == ICall.Direction.OUTBOUND) {
                        service.getString(R.string.sip_status_connecting)
                    } else {
                        builder.addAction(
                                R.drawable.notification_center_icon_answer,
                                service.getString(R.string.call_service_action_accept),
                                buildServiceIntent(call.callId, nextRequestId(), CallService.Actions.ACTION_ANSWER_CALL)
                        )
                        getNotificationText(service, contact, R.string.call_service_incoming)
                    }
                    builder.addAction(
                            R.drawable.notification_center_icon_end_call,
                            service.getString(R.string.call_service_action_end_call),
                            buildServiceIntent(call.callId, nextRequestId(), CallService.Actions.ACTION_DROP_CALL)
                    )
                    text
                }
                // A held call offers end call and an accept-styled button that sends
                // ACTION_ACTIVATE_CALL.
                CallStates.HOLD -> {
                    builder.addAction(
                            R.drawable.notification_center_icon_end_call,
                            service.getString(R.string.call_service_action_end_call),
                            buildServiceIntent(call.callId, nextRequestId(), CallService.Actions.ACTION_DROP_CALL)
                    ).addAction(
                            R.drawable.notification_center_icon_answer,
                            service.getString(R.string.call_service_action_accept),
                            buildServiceIntent(call.callId, nextRequestId(), CallService.Actions.ACTION_ACTIVATE_CALL)
                    )
                    "${service.getString(R.string.call_status_hold)} ${Clock.formatDuration(call.duration() / 1000)}"
                }
                // The ON_HOLD state offers only end call, with the hold status text and the
                // elapsed time.
                CallStates.ON_HOLD -> {
                    builder.addAction(
                            R.drawable.notification_center_icon_end_call,
                            service.getString(R.string.call_service_action_end_call),
                            buildServiceIntent(call.callId, nextRequestId(), CallService.Actions.ACTION_DROP_CALL)
                    )
                    "${service.getString(R.string.call_status_onhold)} ${Clock.formatDuration(call.duration() / 1000)}"
                }
                // Missed calls show the start time in the text, and other disconnected calls show
                // the ended status. Both get a call-back button that passes the remote number, not
                // the callId, as the extra data.
                CallStates.DISCONNECTED -> {
                    val text = when {
                        call.isMissed() -> {
                            service.getString(R.string.call_service_missed_at, Clock.formatChatMessageTime(call.startTime()))
                        }
                        else -> {
                            service.getString(R.string.call_status_ended)
                        }
                    }
                    // ACTION_MAKE_CALL is not one of the headless actions, so call back goes
                    // through TrampolineActivity.
                    builder.addAction(
                            R.drawable.notification_center_icon_answer,
                            service.getString(R.string.call_service_action_call_back),
                            buildServiceIntent(call.remoteContact.number, nextRequestId(), CallService.Actions.ACTION_MAKE_CALL)
                    )
                    text
                }
                else -> ""
            }
            // setWhen uses the call start time, so the shown time stays fixed while the duration
            // text updates.
            builder
                    .setContentIntent(contentIntent)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setAutoCancel(cancelable)
                    .setOngoing(ongoing)
                    .setContentText(statusText)
                    .setShowWhen(true)
                    .setWhen(call.startTime())
                    .setStyle(NotificationCompat.BigTextStyle().run {
                        setBigContentTitle(title)
                        bigText(statusText)
                    })
        }
        // Every rebuild of an answered call in the DISCONNECTED state schedules the feedback
        // check. It runs on the UI handler after 1000 ms.
        if (call.status.state == CallStates.DISCONNECTED && call.isAnswered) {
            uiHandler.postDelayed({
                CallFeedback.showIfNeeded(service, call)
            }, 1000)
        }
        // build(false) runs before returning, so callers get a notification that is already built.
        callNotification.build(false)
        return callNotification
    }

    fun initialize() {
        Log.i(TAG, "#initialize")
        // A second initialize without a release in between is logged with a stack trace, and the
        // flag is set anyway.
        if (debugDoubleInit) {
            Log.wtf("check", currentStackTrace)
        }
        debugDoubleInit = true
        // The listener must be registered before showCall can be triggered by call events.
        activeCalls.addListener(activeCallsListener)
        updateStatusNotification(null, null)
        HeadsetButtonListener.start(service)
    }

    fun release() {
        Log.i(TAG, "#release")
        // release without a prior initialize is logged the same way.
        if (!debugDoubleInit) {
            Log.wtf("check", currentStackTrace)
        }
        debugDoubleInit = false
        HeadsetButtonListener.stop(service)
        activeCalls.removeListener(activeCallsListener)
        // The foreground notification is stopped before the keep-alive status is refreshed for the
        // last time.
        stopForegroundNotifications()
        updateStatusNotification(null, null)
    }

    // Телодвижения со службой звонков:
    fun updateStatusNotification(callManager: ICallManager?, accountState: IAccount.State?) {
        // The keep-alive notification runs only while the keepAlive setting is on and the user is
        // authorized; otherwise it is stopped. Its title is the vcard display name, falling back
        // to myAccount.
        if (settings.appSettings.sip.keepAlive && authStorage.isAuthorized) {
            val vcard = vcardStorage.vcardOrNull(myAccount)
            val text: String = vcard?.displayName?.toString() ?: myAccount
            val str = service.getString(
                    when {
                        !service.connectivityMonitor.isConnected() -> R.string.sip_keepalive_no_connection
                        accountState == IAccount.State.REGISTERING -> R.string.sip_keepalive_connecting
                        else -> {
                            when (sipMonitor.status) {
                                SipConnectivityMonitor.OnlineStatus.ONLINE -> R.string.sip_keepalive_connected
                                SipConnectivityMonitor.OnlineStatus.OFFLINE -> R.string.sip_keepalive_connection_error
                                SipConnectivityMonitor.OnlineStatus.REGISTERING -> R.string.sip_keepalive_connecting
                            }
                        }
                    }
            )
            Log.d(TAG, "#updateStatusNotification $accountState, $str")
            KeepAliveService.start(service, text, str)
        } else {
            KeepAliveService.stop(service)
        }
    }

    /**
     * Notification work is posted to CallService.commandHandler and is skipped while that handler
     * is null. Bookkeeping and metrics are posted to uiHandler.
     */
    private val activeCallsListener = object : ActiveCallStorage.Listener {
        override fun onCallStatusChanged(old: Call, call: Call) {
            Log.i(TAG, "CALL: #onCallStatusChanged $this")
            CallService.commandHandler?.post {
                showCall(call.callId)
            }
            uiHandler.post {
                mangoCalls.handleActiveCall(call)
                // Runs only on the change into connected, comparing old and new, so later status
                // changes of a connected call do not cancel reminders again.
                if (call.isConnected() && !old.isConnected()) {
                    notificationCenter.remindMeNotifications.cancel(call.remoteContact.number)
                }
                // Codec metrics are reported once per connect, and only when a codec name is
                // known.
                if (call.codecName.isNotEmpty() && call.isConnected() && !old.isConnected()) {
                    val isInternal = call.remoteContact.number.isPhoneNumberInternalOrSip();
                    when {
                        isInternal && call.isOutgoing() -> Metrica.Events.CODEC_OUT_INTERNAL
                        !isInternal && call.isOutgoing() -> Metrica.Events.CODEC_OUT_EXTERNAL
                        isInternal && !call.isOutgoing() -> Metrica.Events.CODEC_IN_INTERNAL
                        !isInternal && !call.isOutgoing() -> Metrica.Events.CODEC_IN_EXTERNAL
                        else -> null
                    }?.let {
                        Metrica.reportEvent(it, "value", call.codecName)
                    }
                    // A non-empty conference id takes precedence, so a conference call is counted
                    // as AUDIO_CONF whatever its direction. A missing contextId is reported as 0.
                    val lastConfId = call.conferenceId
                    if (!lastConfId.isNullOrEmpty()) {
                        statistics.reportCodecUsageEvent(Statistics.CallType.AUDIO_CONF,
                                call.codecName, call.contextId?.toLongOrNull() ?: 0L)
                    } else if (call.direction == ICall.Direction.INBOUND) {
                        statistics.reportCodecUsageEvent(Statistics.CallType.INCOMING,
                                call.codecName, call.contextId?.toLongOrNull() ?: 0L)
                    } else if (call.direction == ICall.Direction.OUTBOUND) {
                        statistics.reportCodecUsageEvent(Statistics.CallType.OUTGOING,
                                call.codecName, call.contextId?.toLongOrNull() ?: 0L)
                    }
                }
                // The codec is stored on every status change, even when it is empty.
                callsTechInfo.setCodec(call.contextId, call.codecName)

                // On disconnect with a reason, the active audio device type and the reason are
                // recorded. On ringing with a context id, the connection info is refreshed.
                if (call.status.state == CallStates.DISCONNECTED && call.status.disconnectReason != null) {
                    callsTechInfo.setSpeaker(call.contextId, audioMediator.devices.active.type.toString())
                    callsTechInfo.setEndingCode(call.contextId, call.status.disconnectReason)
                } else if (call.status.state == CallStates.RINGING && call.contextId?.isNotEmpty() == true) {
                    callsTechInfo.updateConnection(call.contextId)
                }
            }
        }

        // A new call is shown at once through the command handler. Connection info is recorded for
        // it, and the invite time only for incoming calls.
        override fun onCallCreated(call: Call, requestId: Int?) {
            Log.i(TAG, "CALL: #onCallCreated $this")
            CallService.commandHandler?.post { showCall(call.callId) }
            uiHandler.post {
                mangoCalls.handleActiveCall(call)
                if (call.contextId?.isNotEmpty() == true) {
                    callsTechInfo.updateConnection(call.contextId)
                    if (!call.isOutgoing()) {
                        callsTechInfo.setInviteTime(call.contextId)
                    }
                }
            }
        }

        // The notice removal and the quality cleanup run on the command handler, and the
        // permissions dialog is dismissed on the calling thread.
        override fun onCallEnded(callId: String, notificationId: String) {
            Log.i(TAG, "CALL: [$callId] ended (ActiveCallStorage) $notificationId")
            CallService.commandHandler?.post {
                notificationId?.let { stopForegroundNotification(it) }
                quality.remove(callId)
            }
            CallPermissionsDialog.dismissForCall(callId)
        }

        override fun onCallDurationChanged(call: Call) {
            // Only the current call is refreshed on duration ticks, which keeps its elapsed-time
            // text current. Other calls update only on status changes.
            if (call == activeCalls.current) {
                CallService.commandHandler?.post {
                    showCall(call.callId)
                }
            }
        }
    }
}
