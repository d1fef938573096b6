/*
 * Supplies display cards for call participants. Regular users come from the shared VcardStorage,
 * while guests and users missing from it are looked up by name through SuvksApi. get answers at
 * once, falling back to an anonymous default, and marks unknown ids in guestVcardByIds.
 * resolveGuestNames then posts a delayed task that queries all still-unresolved ids in one batch
 * and reports them through Listener.onGuestChanged. Name and avatar changes in VcardStorage are
 * forwarded through Listener.onVcardChanged until eraseAll unregisters the listener.
 */
package ellevio.mango.vkcalls.classes

import android.content.Context
import android.os.Handler
import androidx.core.os.HandlerCompat
import com.pelmebex.talker.R
import ru.ok.android.externcalls.sdk.id.ParticipantId
import ellevio.mango.vkcalls.JoinParameters
import ellevio.mango.vkcalls.SuvksApi
import ellevio.mango.vkcalls.VksAccount
import ellevio.messenger.FullName
import ellevio.messenger.Vcard
import ellevio.messenger.VcardStorage
import ellevio.messenger.VcardType
import ellevio.messenger.abonentIdFromAccount
import ellevio.singletons.Log
import ellevio.utils.takeIfNotEmpty
import ellevio.utils.uiHandler

class VcardProvider(
    context: Context,
    private val vcards: VcardStorage,
    private val apiDelegate: SuvksApi,
    private val parameters: JoinParameters,
    private val listener: Listener,
) {

    interface Listener {
        fun onVcardChanged(abonentId: Long, vcard: Vcard)
        fun onGuestChanged(vcards: Map<String, Vcard>)
    }

    companion object {
        private const val TAG = "VcardProvider"
    }

    private val workerHandler: Handler = uiHandler
    private val defaultName = FullName(context.getString(R.string.videocall_participant_anonymous))

    // A null value marks an id whose name still has to be queried
    private var guestVcardByIds: Map<String, Vcard?> = buildMap {
        // A guest who joins gets its own entry from the join options, so its own id is never
        // queried.
        if (parameters.options.isGuest) {
            put(
                parameters.myId,
                toVcardForGuest(parameters.options.myName, VksAccount.Type.GUEST),
            )
        }
    }
    /**
     * Ids in an outstanding getConferenceMembers request; they are left out of new batches so no
     * id is requested twice at once.
     */
    private var guestVcardPendingIds: Set<String> = setOf()
    /**
     * Time of the last failed query; together with guestVcardsFailureDelayMs it holds the next
     * query back until 30 s after a failure.
     */
    private var guestVcardsFailureTimestampMs: Long? = null
    private var guestVcardsFailureDelayMs = 30000L
    private var isFirstQuery = true
    private val resolveGuestNamesDebouncedTask: Runnable = Runnable {
        resolveGuestNamesDebounced()
    }

    /**
     * Forwards storage updates only when the name or avatar changed, and only for accounts that
     * map to an abonent id.
     */
    private val vcardsListener = object : VcardStorage.Listener {
        override fun onVcardChanged(account: String, oldVcard: Vcard, newVcard: Vcard) {
            val abonentId = account.abonentIdFromAccount ?: return
            if (oldVcard.displayName != newVcard.displayName ||
                oldVcard.avatarUri != newVcard.avatarUri
            ) {
                listener.onVcardChanged(abonentId, newVcard)
            }
        }
    }

    init {
        vcards.addListener(vcardsListener)
    }

    private fun toVcardForGuest(name: String?, accountType: VksAccount.Type): Vcard {
        // A null or empty name gives the anonymous default card of the same type.
        return name?.takeIfNotEmpty()?.let { Vcard(accountType.toVcardType(), FullName(it), "") }
            ?: defaultVcard(accountType)
    }

    private fun VksAccount.Type.toVcardType(): VcardType {
        return when (this) {
            VksAccount.Type.USER -> VcardType.ROSTER
            VksAccount.Type.GUEST -> VcardType.GUEST
            VksAccount.Type.UNKNOWN -> VcardType.UNKNOWN
        }
    }

    private fun defaultVcard(accountType: VksAccount.Type) =
        Vcard(accountType.toVcardType(), defaultName, "")

    /**
     * Never returns null: a missing card yields the default for the account type and marks the id
     * for lookup. USER ids try VcardStorage first, then the guest map by vkId; UNKNOWN ids are
     * never marked.
     */
    fun get(participantId: ParticipantId): Vcard {
        val vksAccount = VksAccount(participantId.id)
        val vcard = when (vksAccount.type) {
            VksAccount.Type.USER -> vcards.vcardOrNull(vksAccount.abonentAccount)
                ?: guestVcardByIds[vksAccount.vkId]

            VksAccount.Type.GUEST -> guestVcardByIds[vksAccount.guestId]
            else -> null
        }

        if (vcard == null) {
            resolveName(vksAccount)
        }

        return vcard ?: defaultVcard(vksAccount.type)
    }

    /**
     * Adds the id with a null value only if it is absent, so resolved or waiting ids keep their
     * entry. No query starts here; resolveGuestNames must be called.
     */
    private fun resolveName(vksAccount: VksAccount) {
        when (vksAccount.type) {
            VksAccount.Type.USER -> if (!guestVcardByIds.containsKey(vksAccount.vkId)) {
                guestVcardByIds = guestVcardByIds.toMutableMap().also {
                    it[vksAccount.vkId] = null
                }
            }

            VksAccount.Type.GUEST -> if (!guestVcardByIds.containsKey(vksAccount.guestId)) {
                guestVcardByIds = guestVcardByIds.toMutableMap().also {
                    it[vksAccount.guestId] = null
                }
            }

            else -> Unit
        }
    }

    fun resolveGuestNames() {
        // An already posted task will pick up newly marked ids, so nothing more is scheduled. If
        // the check throws, the task is removed and a fresh one is posted.
        val isScheduled = try {
            HandlerCompat.hasCallbacks(workerHandler, resolveGuestNamesDebouncedTask)
        } catch (e: Throwable) {
            workerHandler.removeCallbacks(resolveGuestNamesDebouncedTask)
            false
        }
        if (isScheduled) {
            return
        }

        // Remaining wait after a failure. Example: a failure at t and a call at t+10 000 ms give
        // 20 000 ms; at t+40 000 ms this is -10 000, so the 100 ms delay wins.
        val failureWaitDelay = guestVcardsFailureTimestampMs?.let { timestamp ->
            timestamp + guestVcardsFailureDelayMs - System.currentTimeMillis()
        } ?: 0L

        val firstQueryDelay = if (!isFirstQuery) 100L else 0L
        isFirstQuery = false

        workerHandler.postDelayed(
            resolveGuestNamesDebouncedTask, maxOf(firstQueryDelay, failureWaitDelay)
        )
    }

    private fun resolveGuestNamesDebounced() {
        workerHandler.removeCallbacks(resolveGuestNamesDebouncedTask)
        // The batch is every id still holding null that is not in flight; an empty batch sends no
        // request.
        val idsCopy: Set<String> = guestVcardByIds
            .entries
            .mapNotNull { (k, v) -> k.takeIf { null == v && k !in guestVcardPendingIds } }
            .toSet()
        if (idsCopy.isEmpty()) {
            return
        }
        guestVcardPendingIds += idsCopy
        Log.d(TAG, "#names query: ${idsCopy}")

        apiDelegate.getConferenceMembers(
            parameters.callId,
            idsCopy,
        ) { names, e ->
            guestVcardPendingIds -= idsCopy
            if (e != null) {
                guestVcardsFailureTimestampMs = System.currentTimeMillis()
                resolveGuestNames()
                Log.d(TAG, "#names query failed: $e")
                return@getConferenceMembers
            }
            val resolvedVcards = mutableMapOf<String, Vcard>()
            guestVcardByIds = guestVcardByIds.toMutableMap().also {
                for (id in idsCopy) {
                    val vksAccount = VksAccount(id)
                    // Ids missing from the reply also get the default card, so they are no longer
                    // null and are not queried again.
                    val vcard = toVcardForGuest(names?.get(id), vksAccount.type)
                    it[id] = vcard
                    resolvedVcards[id] = vcard
                }
            }
            Log.p(TAG, "#names result: $names")
            listener.onGuestChanged(resolvedVcards)
        }
    }

    fun eraseAll() {
        vcards.removeListener(vcardsListener)
        workerHandler.removeCallbacks(resolveGuestNamesDebouncedTask)
        guestVcardByIds = mapOf()
        guestVcardPendingIds = setOf()
    }
}
