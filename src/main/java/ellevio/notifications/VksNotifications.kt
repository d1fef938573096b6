/*
 * Manages Android notifications for incoming VKS call invites: it builds each invite notification,
 * tracks it by the call's invite id, and posts, refreshes or cancels it. State changes run on one
 * single-thread scheduled executor through async, so the items map, hidden-call flags and noise
 * timeout future are only touched from that thread. A caller gets an InviteNotification from
 * newInviteNotification and hands it to showInviteNotification, which assigns its ComplexId,
 * stores it and posts it. cancelInviteNotification removes it and cancels the posted notification.
 * Ringtone and vibration are stopped explicitly, on cancel, or by a task that fires 60 seconds
 * after they start.
 */
package ellevio.notifications

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.app.NotificationCompat
import com.pelmebex.talker.R
import java.util.LinkedHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import ellevio.mango.vkcalls.VksCallId
import ellevio.messenger.AggregatedContact
import ellevio.messenger.AvatarSize
import ellevio.messenger.Avatars
import ellevio.messenger.VcardStorage
import ellevio.notifications.NotificationType.N015_INVITE_VKS
import ellevio.settings
import ellevio.singletons.Log
import ellevio.ui.avatar.NotificationAvatarBitmaps
import ellevio.utils.async
import ellevio.utils.generateUniqueInt

class VksNotifications(
    notificationCenter: NotificationCenterImpl,
    avatarStorage: Avatars,
    private val vcards: VcardStorage
) {
    /**
     * historyId is the key in items and the string id used for posting; when activeCallId is
     * non-null it is posted under that number instead.
     */
    class ComplexId(val historyId: String, val activeCallId: Int?, val foregroundId: Int?)

    /**
     * complexId must be assigned before show runs, because show dereferences it with !!. The
     * callback lets the caller add content or actions to the compat builder before it is wrapped.
     */
    inner class InviteNotification(
        val notificationOnlyContext: Context,
        val callId: VksCallId,
        initContact: AggregatedContact,
        val channelType: NotificationType,
        private val isInsistent: Boolean,
        private val callback: (
            builder: NotificationCompat.Builder,
            title: String,
            contact: AggregatedContact) -> Unit
    ) {
        private var contact: AggregatedContact = initContact
        var complexId: ComplexId? = null
        var builder: NotificationBuilder? = null
            private set
        private var avatar: Bitmap? = null

        /**
         * Reposts only if a builder exists, so an avatar update never posts an invite that was not
         * shown yet; it passes false so a refresh does not start ringing again.
         */
        private fun showIfShown(rebuild: Boolean, silent: Boolean) {
            builder?.run { show(rebuild, silent, false) }
        }

        fun show(rebuild: Boolean, silent: Boolean, ringIfInsistent: Boolean = true) {
            // On the first call the builder is null, so the notification is built even when
            // rebuild is false; later calls with rebuild false repost the cached builder
            // unchanged.
            if (rebuild || builder == null) {
                builder = null
                build(silent)
            }
            builder?.run {
                if (complexId?.activeCallId != null)
                    asyncNotify(notificationOnlyContext, complexId!!.activeCallId!!)
                else
                    asyncNotify(notificationOnlyContext, complexId!!.historyId)
                // Ringing always uses the invite type, whatever channelType was given.
                if (ringIfInsistent)
                    ringIfInsistent(notificationOnlyContext, NotificationType.N015_INVITE_VKS)
            }
        }

        fun updateAvatar(account: String, bitmap: Bitmap?) {
            if (account.isEmpty()) {
                return
            }
            // Rebuilds silently only when the loaded bitmap belongs to this contact and differs
            // from the one last used; build then reloads the avatar through notificationAvatar
            // rather than using the bitmap argument.
            if (account == contact.account && bitmap != avatar) {
                Log.d(TAG, "#updateAvatar $account")
                showIfShown(true, true)
            }
        }

        fun build(silent: Boolean): NotificationBuilder {
            avatar = notificationAvatar(contact)
            val title = contact.name.toString()
            // A fresh request code plus FLAG_CANCEL_CURRENT replaces any matching pending intent;
            // the session id in the intent's data keeps intents for different calls distinct.
            val setIntent = PendingIntent.getBroadcast(
                appContext,
                generateUniqueInt(),
                inviteCancellationIntent(appContext, callId),
                NotificationBroadcastReceiver.immutableFlag or PendingIntent.FLAG_CANCEL_CURRENT)

            // The channel id here is a fixed string; the channel type goes to NotificationBuilder
            // below.
            val b = NotificationCompat.Builder(notificationOnlyContext, "undefined")
                .setLargeIcon(avatar)
                .setSmallIcon(R.drawable.push_icon)
                .setOnlyAlertOnce(silent)
                .setContentTitle(title)
                .setDeleteIntent(setIntent)

            // The callback runs after the base fields are set, so it can override them.
            callback(b, title, contact)

            val builder = NotificationBuilder(b, channelType)
                .withSettings(isInsistent)
            // Stored before the handler is attached; it is the same object as the one returned.
            this@InviteNotification.builder = builder


            // If posting fails, the handler retries with the default avatar; this is skipped when
            // the default is already in use.
            if (avatar != avatars.defaultAvatar) {
                builder.withExceptionHandler {
                    it.setLargeIcon(avatars.defaultAvatar)
                }
            }
            return builder
        }
    }

    private val appContext : Context = notificationCenter.appContext

    /**
     * Set to true for each cancelled invite id and emptied by eraseAll.
     */
    private val hiddenCalls: MutableMap<String, Boolean> = LinkedHashMap()
    /**
     * Serialises all work on the maps and the timeout future; the timeout task also runs here.
     */
    private val queue = Executors.newSingleThreadScheduledExecutor()

    /**
     * Keyed by invite notification id. Showing the same id twice replaces the earlier entry.
     */
    private val items: MutableMap<String, InviteNotification> = LinkedHashMap()
    /**
     * When an avatar finishes loading, moves onto the queue and lets every tracked notification
     * decide whether to rebuild.
     */
    private val avatars = NotificationAvatarBitmaps(appContext, avatarStorage) { account, bitmap ->
        async(this, queue) { items.forEach { (_, v) -> v.updateAvatar(account, bitmap) } }
    }

    fun notificationAvatar(contact: AggregatedContact) =
        avatars.get(
            contact.account,
            contact.name,
            contact.avatar,
            ellevio.messenger.AvatarType.CONTACT,
            AvatarSize.CHAT_LIST)


    /**
     * Returns AggregatedContact.EMPTY when there is no vcard for the account.
     */
    fun contactFromRoster(account: String) : AggregatedContact {
        val vcard = vcards.vcardOrNull(account).let { it ?: return AggregatedContact.EMPTY }
        return AggregatedContact(
            false,
            account,
            AggregatedContact.AggregatedType.ROSTER,
            vcard.displayName,
            vcard.avatarUri,
            AggregatedContact.AggregatedNumber.EMPTY,
            null
        )
    }

    fun newInviteNotification (
        notificationOnlyContext: Context,
        callId: VksCallId,
        contact: AggregatedContact,
        channelType: NotificationType,
        isInsistent:Boolean,
        callback: (
            builder: NotificationCompat.Builder,
            title: String,
            contact: AggregatedContact
        ) -> Unit
    ): InviteNotification {
        return InviteNotification(
            notificationOnlyContext = notificationOnlyContext,
            callId = callId,
            initContact = contact,
            channelType = channelType,
            isInsistent = isInsistent,
            callback = callback,
        )
    }

    /**
     * Requires complexId to be set already.
     */
    private fun add (notification: InviteNotification){
        items[notification.complexId!!.historyId] = notification
    }

    private fun remove (id: String) = items.remove (id)

    private fun doCancelNotification(context: Context, tag: String, id: Int) {
        Log.d(TAG, "#doCancelNotification $tag / $id")
        NotificationCenterImpl.notificationManager(context).cancel(tag, id)
    }

    private fun turnOffNotificationNoise() {
        Log.d(TAG, "turning off NotificationNoise")
        NotificationBuilder.run {
            stopRingtone(N015_INVITE_VKS)
            stopVibrate(N015_INVITE_VKS)
        }
    }

    /**
     * Stops the noise and forgets all tracked state without cancelling notifications that are
     * already posted.
     */
    fun eraseAll() {
        async(this, queue) {
            turnOffNotificationNoise()
            items.clear()
            hiddenCalls.clear()
            avatars.clear()
        }
    }

    /**
     * Here rebuild is false, but a new notification has no builder yet, so show still builds it.
     * It rings only when the invite is not muted.
     */
    fun showInviteNotification (notification: InviteNotification, muted: Boolean) {
        val id = notification.callId.inviteNotificationId
        async(this, queue) {
            notification.complexId = ComplexId(id, null, null)
            Log.i(TAG, "#showCallNotification $id")
            add(notification)

            notification.show(false, false, !muted)
        }
    }

    fun cancelInviteNotification(context: Context, callId: VksCallId) {
        val id = callId.inviteNotificationId

        Log.d(TAG, "#cancelCallNotification $id")

        async(this, queue) {
            var c = context
            hiddenCalls[id] = true
            // Prefers the context the tracked notification was built with, falling back to the
            // caller's context.
            remove(id)?.run { c = notificationOnlyContext ?: c }
            // Cancels using the invite id as the tag and 0 as the numeric id.
            doCancelNotification(c, id, 0)
            turnOffNotificationNoise()
        }
    }

    /**
     * Pending timeout that silences the invite noise; it is replaced on each start.
     */
    private var notificationNoiseTimeoutFuture: ScheduledFuture<*>? = null

    /**
     * Vibration follows the setting, while the ringtone always starts with the configured sound.
     * Any earlier timeout is cancelled without interruption, so each start gets the full 60
     * seconds before the noise stops on its own.
     */
    fun asyncStartInviteNoise(context: Context) {
        async(this, queue) {
            val c = N015_INVITE_VKS
            val s = settings.appSettings.notifications.vksInvite
            if (s.vibrate) {
                NotificationBuilder.startVibrate(c)
            }

            NotificationBuilder.startRingtone(context, s.sound, c)

            notificationNoiseTimeoutFuture?.run { cancel(false) }
            notificationNoiseTimeoutFuture =
                queue.schedule(
                    notificationNoiseTimeoutTask,
                    ALERTING_TIMEOUT,
                    TimeUnit.MILLISECONDS
                )
        }
    }

    fun asyncTurnOffNotificationNoise() {
        async(this, queue) {
            // Clears the field before cancelling so a later start does not cancel a stale future.
            notificationNoiseTimeoutFuture?.let {
                notificationNoiseTimeoutFuture = null
                it.cancel(false)
            }
            turnOffNotificationNoise()
        }
    }

    // Silences the invite ringtone and vibration once the alerting timeout has passed
    private val notificationNoiseTimeoutTask = Runnable { turnOffNotificationNoise() }

    fun getHasNotificationNoise() = NotificationBuilder.hasRingtone(N015_INVITE_VKS)

    companion object {
        private const val TAG = "VksNotifications"

        const val ACTION_DISMISS_VKS_NOTIFICATION = "com.pelmebex.talker.ACTION_DISMISS_VKS_NOTIFICATION"
        const val ACTION_DECLINE_VKS_INVITE = "com.pelmebex.talker.ACTION_DECLINE_VKS_INVITE"
        const val EXTRA_SESSION_ID = "sessionId"
        const val EXTRA_ACCESS_KEY = "key"

        private const val ALERTING_TIMEOUT = 60000L

        // Intents are told apart by action and data, not extras, so putting the session id in the
        // data Uri gives each call its own pending intent.
        fun inviteCancellationIntent(
            context: Context,
            callId: VksCallId
        ) =
            Intent(context, NotificationBroadcastReceiver::class.java).apply {
                action = ACTION_DISMISS_VKS_NOTIFICATION
                data = Uri.fromParts("vks", ACTION_DISMISS_VKS_NOTIFICATION, callId.sessionId)
                putExtra(EXTRA_ACCESS_KEY, callId.accessKey)
                putExtra(EXTRA_SESSION_ID, callId.sessionId)
            }
        fun inviteDeclineIntent(
            context: Context,
            callId: VksCallId
        ) =
            Intent(context, NotificationBroadcastReceiver::class.java).apply {
                action = ACTION_DECLINE_VKS_INVITE
                data = Uri.fromParts("vks", ACTION_DECLINE_VKS_INVITE, callId.sessionId)
                putExtra(EXTRA_ACCESS_KEY, callId.accessKey)
                putExtra(EXTRA_SESSION_ID, callId.sessionId)
            }
    }
}
