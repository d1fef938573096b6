package ellevio.push

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import ellevio.api.StatisticsApi
import ellevio.api.myAccountAbonentId
import ellevio.api.myProductId
import ellevio.api.mySipAccount
import ellevio.config
import ellevio.config.BuildType
import ellevio.sentry.SentryHub
import ellevio.serialization.json
import ellevio.serverApi
import ellevio.settings
import ellevio.singletons.BriefLog
import ellevio.singletons.Log
import ellevio.utils.uiHandler

/**
 * Entry point for incoming push payloads. It holds no state of its own beyond the log tag.
 */
object PushService {

    private val TAG = PushService::class.java.simpleName

    /**
     * Handles one raw push payload. It decodes the common envelope, drops pushes meant for another
     * account and records delivery. It then decodes the payload for the action, dispatches it and
     * may schedule a history sync for one chat. sentTime is used only for missed-call pushes.
     */
    @Suppress("TooGenericExceptionCaught", "LongMethod", "ComplexMethod", "CyclomaticComplexMethod")
    fun handleMessage(message: String, sentTime: Long) {
        try {
            // Empty input skips decoding. A decode failure is logged under the class name and
            // gives null, so both cases take the same fallback path.
            val basePush: BasePush? = if (message.isNotEmpty()) {
                try {
                    json.decodeFromString<BasePush?>(message)
                } catch (e: Exception) {
                    Log.w(BasePush::class.java.name, e)
                    if (BuildType.devFeatures.logs.showValidationExceptions) {
                        // validation errors are only logged
                    }
                    null
                }
            } else {
                null
            }
            // A payload that is empty or cannot be decoded as BasePush goes raw to
            // defaultPushHandler. This happens before the account check and before authorization
            // is looked at.
            if (basePush == null) {
                defaultPushHandler(message)
                return
            }
            // Token info is rebuilt from context for each push. It is also passed to the message,
            // removal and mark-read handlers.
            val pushToken = PushTokenInfo(context)

            // The account check applies only when the stored token has an account, so with a null
            // or empty tokenAccount every push passes. A push addressed elsewhere is dropped here
            // without the default handler, statistics or Sentry setup.
            @Suppress("ComplexCondition")
            if (!pushToken.tokenAccount.isNullOrEmpty() && basePush.to != pushToken.tokenAccount) {
                BriefLog.w(
                    TAG,
                    "Получен push для другого аккаунта: myAccount: ${pushToken.tokenAccount}, to: ${basePush.to}"
                )
                return
            }
            val isAuthorized = authStorage.isAuthorized()
            // Delivery statistics are sent only for authorized users and only when the push
            // carries a non-empty event id.
            if (isAuthorized && !basePush.pushEventId.isNullOrEmpty()) {
                StatisticsApi.oneShot(context, StatisticsApi.StatsPushDelivered(basePush.pushEventId), authStorage)
            }
            if (isAuthorized) {
                // The Sentry environment is set before dispatch, so reports raised from the
                // handlers below see the current account.
                SentryHub.setEnvironment(myAccountAbonentId, myProductId, mySipAccount, serverApi.NAME)
            }
            // Only the "msg", "chatinvite"/"chatkick" and "systempush" branches assign this, from
            // their handler's result. For every other action it stays null and no sync is
            // scheduled.
            var syncOnPushChatId: String? = null
            BriefLog.d(TAG, "#handleMessage ${basePush.action}, ${basePush.pushEventId}")
            // chatAccess is read once here and applies to every chat branch for this push.
            val chatAccess = profile.permissions.chatAccess
            // Every known action requires authorization. An unauthorized push, or one whose typed
            // payload fails to decode, is dropped silently. Only an unknown action falls through
            // to defaultPushHandler. Chat actions also need chatAccess, while the webchat, badge,
            // call, DND and VKS actions do not.
            when (basePush.action) {
                "bpm_ticket_update" -> {
                    // BPM ticket updates are also gated by the useBpm server toggle. With it off,
                    // the push is ignored.
                    if (isAuthorized && config.serverToggles.useBpm) {
                        val push = if (message.isNotEmpty()) {
                            try {
                                json.decodeFromString<SupportTicketUpdatePush?>(message)
                            } catch (e: Exception) {
                                Log.w(SupportTicketUpdatePush::class.java.name, e)
                                if (BuildType.devFeatures.logs.showValidationExceptions) {
                                    // validation errors are only logged
                                }
                                null
                            }
                        } else {
                            null
                        }
                        if (push != null) {
                            handleSupportTicketUpdatePush(profile, push)
                        }
                    }
                }
                "msg" -> {
                    if (isAuthorized && chatAccess) {
                        val push = if (message.isNotEmpty()) {
                            try {
                                json.decodeFromString<MessagePush?>(message)
                            } catch (e: Exception) {
                                Log.w(MessagePush::class.java.name, e)
                                if (BuildType.devFeatures.logs.showValidationExceptions) {
                                    // validation errors are only logged
                                }
                                null
                            }
                        } else {
                            null
                        }
                        if (push != null) {
                            syncOnPushChatId = handleMessagePush(profile, basePush.action, pushToken, push)
                        }
                    }
                }
                "msg-rm" -> {
                    if (isAuthorized && chatAccess) {
                        val push = if (message.isNotEmpty()) {
                            try {
                                json.decodeFromString<MessageRemovedPush?>(message)
                            } catch (e: Exception) {
                                Log.w(MessageRemovedPush::class.java.name, e)
                                if (BuildType.devFeatures.logs.showValidationExceptions) {
                                    // validation errors are only logged
                                }
                                null
                            }
                        } else {
                            null
                        }
                        if (push != null) {
                            handleMessageRemovedPush(profile, pushToken, push)
                        }
                    }
                }
                "chatremoveall" -> {
                    if (isAuthorized && chatAccess) {
                        val push = if (message.isNotEmpty()) {
                            try {
                                json.decodeFromString<RemoveAllChatsPush?>(message)
                            } catch (e: Exception) {
                                Log.w(RemoveAllChatsPush::class.java.name, e)
                                if (BuildType.devFeatures.logs.showValidationExceptions) {
                                    // validation errors are only logged
                                }
                                null
                            }
                        } else {
                            null
                        }
                        if (push != null) {
                            handleRemoveAllChatsPush(push)
                        }
                    }
                }
                "badgeupdate" -> {
                    if (isAuthorized) {
                        val push = if (message.isNotEmpty()) {
                            try {
                                json.decodeFromString<BadgePush?>(message)
                            } catch (e: Exception) {
                                Log.w(BadgePush::class.java.name, e)
                                if (BuildType.devFeatures.logs.showValidationExceptions) {
                                    // validation errors are only logged
                                }
                                null
                            }
                        } else {
                            null
                        }
                        if (push != null) {
                            handleBadgePush(push)
                        }
                    }
                }
                "chatinvite", "chatkick" -> {
                    if (isAuthorized && chatAccess) {
                        val push = if (message.isNotEmpty()) {
                            try {
                                json.decodeFromString<ChatPush?>(message)
                            } catch (e: Exception) {
                                Log.w(ChatPush::class.java.name, e)
                                if (BuildType.devFeatures.logs.showValidationExceptions) {
                                    // validation errors are only logged
                                }
                                null
                            }
                        } else {
                            null
                        }
                        if (push != null) {
                            syncOnPushChatId = handleChatPush(profile, basePush.action, push)
                        }
                    }
                }
                "pb_added", "pb_removed" -> {
                    if (isAuthorized && chatAccess) {
                        val push = if (message.isNotEmpty()) {
                            try {
                                json.decodeFromString<UserDevicePush?>(message)
                            } catch (e: Exception) {
                                Log.w(UserDevicePush::class.java.name, e)
                                if (BuildType.devFeatures.logs.showValidationExceptions) {
                                    // validation errors are only logged
                                }
                                null
                            }
                        } else {
                            null
                        }
                        if (push != null) {
                            handleDevicePush(basePush.action, push)
                        }
                    }
                }
                "callmissed" -> {
                    if (isAuthorized) {
                        val push = if (message.isNotEmpty()) {
                            try {
                                json.decodeFromString<MissedCallPush?>(message)
                            } catch (e: Exception) {
                                Log.w(MissedCallPush::class.java.name, e)
                                if (BuildType.devFeatures.logs.showValidationExceptions) {
                                    // validation errors are only logged
                                }
                                null
                            }
                        } else {
                            null
                        }
                        if (push != null) {
                            handleMissedCallPush(push, sentTime)
                        }
                    }
                }
                "voippush" -> {
                    if (isAuthorized) {
                        val push = if (message.isNotEmpty()) {
                            try {
                                json.decodeFromString<VoipPush?>(message)
                            } catch (e: Exception) {
                                Log.w(VoipPush::class.java.name, e)
                                if (BuildType.devFeatures.logs.showValidationExceptions) {
                                    // validation errors are only logged
                                }
                                null
                            }
                        } else {
                            null
                        }
                        if (push != null) {
                            handleVoipPush(profile, push)
                        }
                    }
                }
                "systempush" -> {
                    if (isAuthorized && chatAccess) {
                        val push = if (message.isNotEmpty()) {
                            try {
                                json.decodeFromString<ServiceMessagePush?>(message)
                            } catch (e: Exception) {
                                Log.w(ServiceMessagePush::class.java.name, e)
                                if (BuildType.devFeatures.logs.showValidationExceptions) {
                                    // validation errors are only logged
                                }
                                null
                            }
                        } else {
                            null
                        }
                        if (push != null) {
                            syncOnPushChatId = handleServiceMessagePush(profile, push)
                        }
                    }
                }
                "dndtimeout" -> {
                    if (isAuthorized) {
                        val push = if (message.isNotEmpty()) {
                            try {
                                json.decodeFromString<DndTimeoutPush?>(message)
                            } catch (e: Exception) {
                                Log.w(DndTimeoutPush::class.java.name, e)
                                if (BuildType.devFeatures.logs.showValidationExceptions) {
                                    // validation errors are only logged
                                }
                                null
                            }
                        } else {
                            null
                        }
                        if (push != null) {
                            handleDndTimeoutPush(push)
                        }
                    }
                }
                "markread" -> {
                    if (isAuthorized && chatAccess) {
                        val push = if (message.isNotEmpty()) {
                            try {
                                json.decodeFromString<MarkReadPush?>(message)
                            } catch (e: Exception) {
                                Log.w(MarkReadPush::class.java.name, e)
                                if (BuildType.devFeatures.logs.showValidationExceptions) {
                                    // validation errors are only logged
                                }
                                null
                            }
                        } else {
                            null
                        }
                        if (push != null) {
                            handleMarkReadPush(basePush.action, push, pushToken)
                        }
                    }
                }
                "webchat_markread" -> {
                    if (isAuthorized) {
                        val push = if (message.isNotEmpty()) {
                            try {
                                json.decodeFromString<MarkReadPush?>(message)
                            } catch (e: Exception) {
                                Log.w(MarkReadPush::class.java.name, e)
                                if (BuildType.devFeatures.logs.showValidationExceptions) {
                                    // validation errors are only logged
                                }
                                null
                            }
                        } else {
                            null
                        }
                        if (push != null) {
                            handleMarkReadPush(basePush.action, push, pushToken)
                        }
                    }
                }
                "webchat_msg" -> {
                    if (isAuthorized) {
                        val push = if (message.isNotEmpty()) {
                            try {
                                json.decodeFromString<MessagePush?>(message)
                            } catch (e: Exception) {
                                Log.w(MessagePush::class.java.name, e)
                                if (BuildType.devFeatures.logs.showValidationExceptions) {
                                    // validation errors are only logged
                                }
                                null
                            }
                        } else {
                            null
                        }
                        if (push != null) {
                            handleMessagePush(profile, basePush.action, pushToken, push)
                        }
                    }
                }
                "vks_record_link_ready" -> {
                    if (isAuthorized) {
                        val push = if (message.isNotEmpty()) {
                            try {
                                json.decodeFromString<VksRecordLinkPush?>(message)
                            } catch (e: Exception) {
                                Log.w(VksRecordLinkPush::class.java.name, e)
                                if (BuildType.devFeatures.logs.showValidationExceptions) {
                                    // validation errors are only logged
                                }
                                null
                            }
                        } else {
                            null
                        }
                        if (push != null) {
                            handleVksRecordLinkPush(push)
                        }
                    }
                }
                "vks_invite", "vks_missed", "vks_invite_answered" -> {
                    if (isAuthorized) {
                        val push = if (message.isNotEmpty()) {
                            try {
                                json.decodeFromString<VksEventPush?>(message)
                            } catch (e: Exception) {
                                Log.w(VksEventPush::class.java.name, e)
                                if (BuildType.devFeatures.logs.showValidationExceptions) {
                                    // validation errors are only logged
                                }
                                null
                            }
                        } else {
                            null
                        }
                        if (push != null) {
                            handleVksEventPush(profile, basePush.action, push)
                        }
                    }
                }
                else -> defaultPushHandler(message)
            }
            // A background sync is queued only when the user is authorized, a chat id was returned
            // and the syncOnPush setting is on. With an online session nothing is enqueued.
            if (isAuthorized && syncOnPushChatId != null && settings.appSettings.chats.syncOnPush) {
                if (session.isOnline()) {
                    Log.i(TAG, "#syncOnPush: session is online")
                } else {
                    // The work is enqueued later on the UI handler, after handleMessage has
                    // returned. An exception thrown while building or enqueuing it is therefore
                    // not caught by the catch below and never reaches defaultPushHandler.
                    uiHandler.post {

                        // The sync waits at least one second and runs only on a connected network.
                        // The chat id is its only input, under the key "chatId".
                        val workRequest = OneTimeWorkRequestBuilder<HistorySyncWorker>()
                            .setInitialDelay(1000L, TimeUnit.MILLISECONDS)
                            .setConstraints(
                                Constraints.Builder()
                                    .setRequiredNetworkType(NetworkType.CONNECTED)
                                    .build()
                            )
                            .addTag("HistorySyncWorker")
                            .setInputData(
                                Data.Builder()
                                    .putString("chatId", syncOnPushChatId)
                                    .build()
                            )
                            .build()
                        // The name is unique per chat, and KEEP leaves pending or running work in
                        // place. Several pushes for chat "42" within the one-second delay give a
                        // single worker named "HistorySyncWorker.42". A new one is queued only
                        // after the previous one finishes.
                        WorkManager.getInstance(context).enqueueUniqueWork(
                            "HistorySyncWorker.$syncOnPushChatId",
                            ExistingWorkPolicy.KEEP,
                            workRequest
                        )
                    }
                }
            }
        } catch (e: Throwable) {
            // Throwable is caught, so a failure inside any specific handler also ends here and the
            // raw message then goes to defaultPushHandler, even if part of that handler's work was
            // already done. An exception from defaultPushHandler itself is not caught.
            Log.e(TAG, "#onMessageReceived: ${e.message}", e)
            defaultPushHandler(message)
        }
    }

}
