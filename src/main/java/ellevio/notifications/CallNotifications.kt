/*
 * Posts, updates and cancels Android notifications for incoming, missed, active and foreground
 * calls. Callers create a CallNotification through newCallNotification and pass it to a show
 * method, which assigns a ComplexId and registers it in items. The same id is later used to cancel
 * it. Every public operation on items and hiddenCalls is posted to one single-thread executor, so
 * those maps are only touched there. While items is non-empty, contact changes from AggregatedBook
 * and finished avatar loads rebuild the notifications that are already shown.
 */
package ellevio.notifications

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.core.app.NotificationCompat
import com.pelmebex.talker.R
import java.util.concurrent.Executors
import ellevio.api.mySipDomain
import ellevio.classes.ForegroundService
import ellevio.messenger.AggregatedBook
import ellevio.messenger.AggregatedContact
import ellevio.messenger.AvatarSize
import ellevio.messenger.AvatarType
import ellevio.messenger.Avatars
import ellevio.messenger.ConferenceRoomStorage
import ellevio.singletons.Log
import ellevio.ui.avatar.NotificationAvatarBitmaps
import ellevio.utils.async
import ellevio.utils.generateUniqueInt
import ellevio.utils.somethingToDisplayNumber

class CallNotifications(
    notificationCenter: NotificationCenterImpl,
    avatarStorage: Avatars,
    private val aggregatedBook: AggregatedBook,
    private val conferenceRoomStorage: ConferenceRoomStorage,
) {
    companion object {
        private const val TAG = "CallNotifications"
        const val ACTION_CANCEL_CALL_NOTIFICATION = "com.pelmebex.talker.ACTION_CANCEL_CALL_NOTIFICATION"
        const val EXTRA_ID = "id"

        /**
         * Each build sets this as the delete intent, so dismissing a notification sends its
         * history id to NotificationBroadcastReceiver under ACTION_CANCEL_CALL_NOTIFICATION.
         */
        fun getCancelIntent(
            context: Context,
            notificationId: String,
        ): Intent {
            return Intent(
                context,
                NotificationBroadcastReceiver::class.java,
            ).apply {
                action = ACTION_CANCEL_CALL_NOTIFICATION
                putExtra(EXTRA_ID, notificationId)
            }
        }
    }

    // Used for a variety of internal tasks
    private val appContext = notificationCenter.appContext

    /**
     * Holds ids passed to cancelCallNotification; showMissedCallNotification skips any id found
     * here, and only eraseAll empties it.
     */
    private val hiddenCalls = mutableMapOf<String, Boolean>()

    // Call notification operations run one at a time on this single thread.
    private val queue = Executors.newSingleThreadExecutor()

    /**
     * Keyed by ComplexId.historyId; active and foreground calls use "activeCall.<id>" keys, so
     * showing again under the same key replaces the earlier entry.
     */
    private val items = mutableMapOf<String, CallNotification>()

    /**
     * Registered by add when items gets its first entry and removed by remove or eraseAll when it
     * empties.
     */
    private val aggregatedBookListener =
        object : AggregatedBook.Listener {
            override fun onContactChanged(
                normalizedNumber: String,
                contact: AggregatedContact?,
            ) {
                Log.iP(TAG, "#onContactChanged $normalizedNumber -> ${contact?.name}")
                async(queue) {
                    // A null contact hits return@async and ends the whole queued task, leaving
                    // every item unchanged.
                    items.forEach { (_, notification) ->
                        notification.updateContact(normalizedNumber, contact ?: return@async)
                    }
                }
            }
        }

    /**
     * The load callback may arrive on another thread, so it re-posts to queue before walking
     * items.
     */
    private val avatars =
        NotificationAvatarBitmaps(appContext, avatarStorage) { account, bitmap ->
            async(queue) {
                items.forEach { (_, notification) ->
                    notification.updateAvatar(account, bitmap)
                }
            }
        }

    /**
     * Holds one call's contact and its last built NotificationBuilder; callback lets the caller
     * add content to the builder, given the computed caption and current contact.
     */
    inner class CallNotification(
        val notificationOnlyContext: Context,
        val number: String,
        initContact: AggregatedContact,
        val channelType: NotificationType,
        private val isInsistent: Boolean,
        private val callback: (NotificationCompat.Builder, String, AggregatedContact) -> Unit, // caption, contact
    ) {
        /**
         * Must be set by a show method before show runs, because the last branch of show reads
         * historyId through !!.
         */
        var complexId: ComplexId? = null
        private var contact = initContact
        /**
         * Stays null until the first build; showIfShown treats non-null as "already displayed".
         */
        var builder: NotificationBuilder? = null
            private set

        /**
         * Contact and avatar updates go through here, so they never post a notification that was
         * never shown.
         */
        private fun showIfShown(
            rebuild: Boolean,
            silent: Boolean,
        ) {
            if (builder != null) {
                show(rebuild, silent)
            }
        }

        fun show(
            rebuild: Boolean,
            silent: Boolean,
        ) {
            if (rebuild || this.builder == null) {
                builder = null
                this.build(silent)
            }
            // The ComplexId picks the posting path: startForeground(7) gives ("activeCall.7",
            // null, 7) and a foreground start when the context is a ForegroundService.
            // showActiveCall(7) gives ("activeCall.7", 7, null) and a notify with int id 7. A
            // missed call ("abc", null, null) is notified under the history id.
            if (complexId?.foregroundId != null && notificationOnlyContext is ForegroundService) {
                builder?.asyncStartForeground(
                    notificationOnlyContext,
                    complexId!!.foregroundId!!,
                    notificationSource = NotificationType.N01_INCOMING_CALL,
                    // phone call | microphone
                    foregroundServiceType = 132,
                )
            } else if (complexId?.activeCallId != null) {
                builder?.asyncNotify(notificationOnlyContext, complexId!!.activeCallId!!)
            } else {
                builder?.asyncNotify(notificationOnlyContext, complexId!!.historyId)
            }
        }

        fun updateContact(
            normalizedNumber: String,
            contact: AggregatedContact,
        ) {
            // Case-insensitive containment, so a stored number "4711@host" is matched by the
            // normalized "4711".
            if (number.contains(normalizedNumber, true)) {
                Log.p(TAG, "#updateContact $number -> $normalizedNumber, ${contact.name}")
                this.contact = contact
                showIfShown(true, true)
            }
        }

        /**
         * Bitmap used by the last build; updateAvatar compares incoming bitmaps against it.
         */
        private var avatar: Bitmap? = null

        fun updateAvatar(
            account: String,
            bitmap: Bitmap?,
        ) {
            // Contacts without an account would all match an empty account, so such updates are
            // dropped.
            if (account.isEmpty()) return
            // The passed bitmap is only compared; the rebuild fetches the avatar again through
            // notificationAvatar.
            if (account == contact.account && bitmap != avatar) {
                Log.d(TAG, "#updateAvatar $account")
                showIfShown(true, true)
            }
        }

        /**
         * Rooms show their name as is, while other contacts pass it through
         * somethingToDisplayNumber. Each build makes a new delete PendingIntent with a fresh
         * request code and FLAG_CANCEL_CURRENT, carrying the history id, or an empty string before
         * complexId is set.
         */
        fun build(silent: Boolean): NotificationBuilder {
            avatar =
                notificationAvatar(
                    this.contact,
                )
            val caption =
                if (this.contact.type == AggregatedContact.AggregatedType.ROOM) {
                    this.contact.name.toString()
                } else {
                    this.contact.name.toString().somethingToDisplayNumber()
                }
            val cancelCallPendingIntent: PendingIntent =
                PendingIntent.getBroadcast(
                    appContext,
                    generateUniqueInt(),
                    getCancelIntent(appContext, complexId?.historyId ?: ""),
                    PendingIntent.FLAG_CANCEL_CURRENT or NotificationBroadcastReceiver.immutableFlag,
                )

            builder =
                NotificationBuilder(
                    NotificationCompat.Builder(
                        notificationOnlyContext,
                        "undefined",
                    ).setLargeIcon(avatar)
                        .setSmallIcon(R.drawable.push_icon)
                        .setOnlyAlertOnce(silent)
                        .setContentTitle(caption)
                        .setDeleteIntent(cancelCallPendingIntent)
                        .apply {
                            callback(this, caption, contact)
                        },
                    channelType,
                ).withSettings(isInsistent)
            // Registers a handler that swaps in the default avatar as large icon; skipped when the
            // default is already used, since the swap would change nothing.
            if (avatar != avatars.defaultAvatar) {
                builder!!.withExceptionHandler {
                    it.setLargeIcon(avatars.defaultAvatar)
                }
            }
            return builder!!
        }
    }

    /**
     * Only constructs the inner object; nothing is registered or posted until a show method is
     * called.
     */
    fun newCallNotification(
        notificationOnlyContext: Context,
        number: String,
        initContact: AggregatedContact,
        channelType: NotificationType,
        isInsistent: Boolean,
        callback: (NotificationCompat.Builder, String, AggregatedContact) -> Unit,
    ): CallNotification {
        return CallNotification(
            notificationOnlyContext,
            number,
            initContact,
            channelType,
            isInsistent,
            callback,
        )
    }

    fun notificationAvatar(contact: AggregatedContact): Bitmap {
        return avatars.get(
            contact.account,
            contact.name,
            contact.avatar,
            if (contact.type == AggregatedContact.AggregatedType.ROOM) AvatarType.ROOM else AvatarType.CONTACT,
            AvatarSize.CHAT_LIST,
        )
    }

    /**
     * The SIP domain is stripped to look up a conference room. A match becomes a ROOM contact
     * stored in aggregatedBook under the full number. Otherwise aggregatedBook.find gets a
     * fallback built from the number and displayName, and its result is taken with !!.
     */
    fun contactFromCallNumber(
        number: String,
        callContextId: Long?,
        sync: Boolean,
        displayName: String?,
    ): AggregatedContact {
        val suffix = number.replace(mySipDomain, "")
        val conferenceRoom = conferenceRoomStorage.getByNumber(suffix)
        if (conferenceRoom != null) {
            val contact =
                AggregatedContact(
                    false,
                    conferenceRoom.account,
                    AggregatedContact.AggregatedType.ROOM,
                    conferenceRoom.name,
                    conferenceRoom.authStrategy.toString(),
                    AggregatedContact.AggregatedNumber.EMPTY,
                    null,
                )
            aggregatedBook.set(number, contact)
            return contact
        }
        return aggregatedBook.find(
            number,
            callContextId,
            AggregatedContact.defaultBy(number, displayName),
            sync,
        )!!
    }

    /**
     * historyId is the items key and the delete-intent payload; whichever of activeCallId and
     * foregroundId is set chooses the path in show.
     */
    class ComplexId(
        val historyId: String,
        val activeCallId: Int?,
        val foregroundId: Int?,
    )

    /**
     * Needs complexId set; the listener is added only on the empty-to-non-empty transition, so it
     * is never added twice.
     */
    private fun add(n: CallNotification) {
        if (items.isEmpty()) {
            aggregatedBook.addListener(aggregatedBookListener)
        }
        items[n.complexId!!.historyId] = n
    }

    /**
     * Removes the listener only when an entry was actually removed and left the map empty.
     */
    private fun remove(key: String): CallNotification? {
        val previousValue = items.remove(key)
        if (previousValue != null && items.isEmpty()) {
            aggregatedBook.removeListener(aggregatedBookListener)
        }
        return previousValue
    }

    /**
     * Incoming and missed calls are cancelled with the history id as tag and id 0, active calls
     * with a null tag and their numeric id.
     */
    private fun doCancelNotification(
        context: Context,
        tag: String?,
        id: Int,
    ) {
        Log.d(TAG, "#doCancelNotification $tag / $id")
        NotificationCenterImpl.notificationManager(context).cancel(tag, id)
    }

    /**
     * Stops the ringtone and vibration started for the incoming-call channel.
     */
    private fun turnOffNotificationNoise() {
        Log.d(TAG, "turning off NotificationNoise")
        val channelType = NotificationType.N01_INCOMING_CALL
        NotificationBuilder.stopRingtone(channelType)
        NotificationBuilder.stopVibrate(channelType)
    }

    /**
     * Drops all tracking state and cached avatars but cancels no posted notification.
     */
    fun eraseAll() {
        async(queue) {
            turnOffNotificationNoise()
            if (items.isNotEmpty()) {
                aggregatedBook.removeListener(aggregatedBookListener)
            }
            items.clear()
            hiddenCalls.clear()
            avatars.clear()
        }
    }

    /**
     * An id cancelled earlier stays hidden, so a missed-call notice arriving after its cancel is
     * not shown.
     */
    fun showMissedCallNotification(
        notificationId: String,
        notification: CallNotification,
    ) {
        async(queue) {
            if (hiddenCalls[notificationId] == null) {
                notification.complexId = ComplexId(notificationId, null, null)
                Log.i(TAG, "#showMissedCallNotification $notificationId")
                add(notification)
                notification.show(rebuild = false, silent = false)
            } else {
                Log.i(TAG, "#showMissedCallNotification ignore $notificationId")
            }
        }
    }

    /**
     * Unlike the missed-call path, hiddenCalls is not checked here.
     */
    fun showCallNotification(
        notificationId: String,
        notification: CallNotification,
    ) {
        async(queue) {
            notification.complexId = ComplexId(notificationId, null, null)
            Log.i(TAG, "#showCallNotification $notificationId")
            add(notification)
            notification.show(rebuild = false, silent = false)
        }
    }

    /**
     * The id is marked hidden before removal; the notification's own context is preferred for
     * cancelling, falling back to the given one.
     */
    fun cancelCallNotification(
        context: Context,
        notificationId: String,
    ) {
        Log.d(TAG, "#cancelCallNotification $notificationId")
        async(queue) {
            hiddenCalls[notificationId] = true
            val cancelContext = remove(notificationId)?.notificationOnlyContext ?: context
            doCancelNotification(
                cancelContext,
                notificationId,
                0,
            )
        }
    }

    private fun toActiveCallNotificationId(activeCallId: Int): String {
        return "activeCall.$activeCallId"
    }

    /**
     * Always rebuilds, so a notification reused from another state is posted with fresh content.
     */
    fun startForeground(
        id: Int,
        notification: CallNotification,
    ) {
        async(queue) {
            notification.complexId = ComplexId(toActiveCallNotificationId(id), null, id)
            Log.i(TAG, "#startForeground $id")
            add(notification)
            notification.show(rebuild = true, silent = false)
        }
    }

    /**
     * Noise is stopped only if a foreground entry existed; an id of -1 skips the cancel.
     */
    fun stopForegroundNotifications(
        service: ForegroundService,
        id: Int,
    ) {
        Log.i(TAG, "#stopForegroundNotifications $id")
        async(queue) {
            val foregroundNotification = remove(toActiveCallNotificationId(id))
            service.stopForegroundCompat(true)
            if (foregroundNotification != null) {
                turnOffNotificationNoise()
            }
            if (id != -1) {
                doCancelNotification(service, null, id)
            }
        }
    }

    fun showActiveCall(
        id: Int,
        notification: CallNotification,
    ) {
        async(queue) {
            notification.complexId = ComplexId(toActiveCallNotificationId(id), id, null)
            Log.i(TAG, "#showActiveCall ${notification.complexId?.historyId}")
            add(notification)
            notification.show(rebuild = true, silent = false)
        }
    }

    /**
     * Uses the same "activeCall.<id>" key that showActiveCall stored under.
     */
    fun cancelActiveCall(
        context: Context,
        id: Int,
    ) {
        Log.d(TAG, "#cancelActiveCall $id")
        async(queue) {
            val cancelContext = remove(toActiveCallNotificationId(id))?.notificationOnlyContext ?: context
            doCancelNotification(
                cancelContext,
                null,
                id,
            )
        }
    }

    /**
     * Lets outside callers stop noise in order with the other queued operations.
     */
    fun asyncTurnOffNotificationNoise() {
        async(queue) {
            turnOffNotificationNoise()
        }
    }
}
