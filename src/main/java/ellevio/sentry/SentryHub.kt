/*
 * Keeps a single Sentry setup in step with the stored config, environment and device id, and runs
 * named timeouts for actions. Each public setter compares its value with the one in
 * SentryPreferences, stores it and calls restart, which under the write lock re-initializes
 * SentryAndroid when needed, sets the user and tags, and then creates or updates the
 * SentryHubImpl. Readers fetch that hub under the read lock, and the forwarding calls yield null
 * or an empty list while no hub exists. Timeouts sit in a shared list guarded by its own monitor,
 * and one runnable on uiHandler is kept scheduled for the earliest deadline.
 */
package ellevio.sentry

import com.pelmebex.talker.App
import io.sentry.Sentry
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.protocol.User
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.withLock
import kotlin.math.max
import ellevio.sentry.actions.SentryAction
import ellevio.serialization.serializer
import ellevio.singletons.Log
import ellevio.utils.uiHandler

object SentryHub {
    private val TAG = "SentryHub"
    private val preferences = SentryPreferences(App.instance)
    private val readWriteLock = ReentrantReadWriteLock()
    private val readLock = readWriteLock.readLock()
    private val writeLock = readWriteLock.writeLock()
    private var transactionHub: SentryHubImpl? = null

    init {
        // Runs on first access to the object, so a stored device id brings Sentry up at once; the
        // server config check is posted to the UI handler and feeds any result back through
        // setSentryConfig.
        restart(true)
        uiHandler.post {
            SentryConfig.checkServerConfigChanged(App.instance, {
                setSentryConfig(it)
            })
        }
    }

    /** The stored config, as callers assign it. */
    var sentryConfig: SentryConfig
        @JvmName("sentryConfigValue") get() = preferences.config
        @JvmName("assignSentryConfig") set(value) = setSentryConfig(value)

    fun setSentryConfig(newConfig: SentryConfig) {
        Log.d(TAG, "#setSentryConfig " + newConfig.dsn)
        val oldScope = preferences

        val oldConfig = oldScope.config
        // Both the dsn and the full serialized form must match for the new config to count as
        // unchanged.
        val isEqual = newConfig.dsn == oldConfig.dsn &&
                serializer.encodeToString(SentryConfig.serializer(), newConfig) ==
                serializer.encodeToString(SentryConfig.serializer(), oldConfig)

        if (isEqual) return

        oldScope.config = newConfig

        // The config is read back from preferences after storing it, and restart runs only if that
        // stored form differs from the old one.
        val updateRequired = serializer.encodeToString(SentryConfig.serializer(), oldScope.config) !=
                serializer.encodeToString(SentryConfig.serializer(), oldConfig)
        if (updateRequired) {
            restart(true)
        }
    }

    fun setEnvironment(
        abonentId: Long,
        productId: String,
        sip: String,
        apiConfig: String
    ) {
        Log.d(TAG, "#setEnvironment " + abonentId)

        val environment = HubEnvironment(abonentId, productId, sip, apiConfig)
        if (preferences.environment == environment) {
            return
        }

        // Only an apiConfig change forces a rebuild; other field changes go through restart(false)
        // and update the existing hub's user.
        val isEnvChanged = preferences.environment.apiConfig != environment.apiConfig
        this.preferences.environment = environment

        this.restart(isEnvChanged)
    }

    /** The device id, as callers assign it. */
    var deviceId: String
        @JvmName("deviceIdValue") get() = preferences.deviceId
        @JvmName("assignDeviceId") set(value) = setDeviceId(value)

    fun setDeviceId(deviceId: String) {
        Log.d(TAG, "#setDeviceId " + deviceId)

        val oldDeviceId = preferences.deviceId
        if (oldDeviceId == deviceId) return

        preferences.deviceId = deviceId
        // A new device id never forces a rebuild by itself, because restart(false) only swaps the
        // user and tags.
        restart(false)
    }

    private fun restart(configChanged: Boolean) {
        Log.i(TAG, "#restart configChanged=$configChanged")

        val deviceId = preferences.deviceId
        // With an empty device id nothing is initialized or updated, and any existing hub stays as
        // it is.
        if (deviceId.isEmpty()) return

        writeLock.withLock {
            val config = preferences.config
            val environment = preferences.environment

            // An anonymous environment (abonentId 0) rebuilds on every restart, even when
            // configChanged is false.
            val rebuildSentry = configChanged || this.transactionHub == null || environment.abonentId == 0L
            Log.i(TAG, "#restart rebuild=$rebuildSentry")

            if (rebuildSentry) {
                // The old hub is finished and Sentry closed before init, so no further events go
                // out under the old options.
                this.transactionHub?.finish()
                this.transactionHub = null
                Sentry.close()
                SentryAndroid.init(App.instance) { options: SentryAndroidOptions ->
                    options.setDsn(config.dsnCrash)
                    config.applyTo(options)
                    options.setSendDefaultPii(false)
                    options.setEnableAutoSessionTracking(true)
                    options.setAttachStacktrace(true)
                    options.setAttachThreads(true)
                    options.setSendClientReports(false)
                    options.setAnrEnabled(false)
                    options.setEnvironment(environment.apiConfig)
                    options.setRelease("1.0.10514")
                }
            }

            // The user id joins product, abonent and device: product "p", abonent 42 and device
            // "d" give "p/42/d", while an anonymous user gets "0/0/d" and no email.
            val user = if (environment.abonentId == 0L) {
                User().apply {
                    this.id = "0/0/$deviceId"
                }
            } else
                User().apply {
                    this.id = "${environment.productId}/${environment.abonentId}/$deviceId"
                    this.email = eraseLogin(environment.sip)
                }

            Sentry.setUser(user)

            if (environment.productId.isNotEmpty()) {
                Sentry.setTag("productId", environment.productId)
            }
            Sentry.setTag("abonentId", environment.abonentId.toString())
            Sentry.setTag("deviceId", deviceId)
            Sentry.setTag("environment", environment.apiConfig)
            Sentry.setTag("client.buildFlavor", "mtalkerFull")

            // A fresh hub is built only after a rebuild; otherwise the existing hub just takes the
            // new user.
            if (rebuildSentry) {
                transactionHub = SentryHubImpl(config, user, environment, deviceId)
            } else {
                transactionHub?.setUser(user, environment.productId, environment.abonentId, deviceId)
            }
        }
    }

    fun getINSTANCE(): SentryHubImpl? {
        // The read lock keeps callers from reading the hub while restart is replacing it; the
        // result is null until a restart has built one.
        readLock.withLock {
            return transactionHub
        }
    }

    /** The current transaction hub, as callers read it. */
    val INSTANCE: SentryHubImpl? @JvmName("instanceValue") get() = getINSTANCE()

    /**
     * These forward to the current hub and yield null or an empty list when there is none.
     */
    fun <T : SentryAction> getAction(id: String): T? = getINSTANCE()?.getAction<T>(id)
    fun removeAction(action: SentryAction) = getINSTANCE()?.removeAction(action)
    fun allActions() : List<SentryAction> = getINSTANCE()?.allActions() ?: emptyList()

    fun getSentryInterceptor(tag: String): SentryInterceptor {
        return SentryInterceptor(tag)
    }


    fun capture(throwable: Throwable, serviceName: ServiceName) = getINSTANCE()?.capture(throwable, serviceName)

    /**
     * Holds an absolute deadline in epoch milliseconds; a single action can carry several timeouts
     * that differ by name.
     */
    private class SentryActionTimeout(val action: SentryAction, val deadline: Long, val timeoutName: String)
    private val sentryActionsDeadline = mutableListOf<SentryActionTimeout>()

    /**
     * Expired entries are collected under the list lock, but timeout is called after the lock is
     * released; the check then reschedules itself for whatever remains.
     */
    private val checkActionsTimeout = Runnable {
        fun expireTransactions() {
            val toExpire = ArrayList<SentryActionTimeout>()

            synchronized (sentryActionsDeadline) {
                val now = System.currentTimeMillis()
                val iterator = sentryActionsDeadline.listIterator()
                while (iterator.hasNext()) {
                    val item = iterator.next()
                    // The comparison is strict, so an entry whose deadline equals now waits for
                    // the next check.
                    if (item.deadline < now) {
                        toExpire.add(item)
                        iterator.remove()
                    }
                }
            }

            Log.d(TAG,"#sentry expire check: " + toExpire.map { it.action.transactionId })
            toExpire.forEach { it.action.timeout(it.timeoutName) }
            scheduleTimeoutCheck()
        }

        expireTransactions()
    }

    fun setTimeout(action: SentryAction, timeoutMs: Long, timeoutName: String) {
        Log.d(TAG, "#sentry set timeout: ${action.transactionId} for ${timeoutMs}")
        synchronized(sentryActionsDeadline) {
            val newDeadline = SentryActionTimeout(action, System.currentTimeMillis() + timeoutMs, timeoutName)
            // Entries match by action identity plus name, so setTimeout(a, 5000, "x") followed by
            // setTimeout(a, 1000, "x") leaves one entry, due 1 s after the second call.
            val index = sentryActionsDeadline.indexOfFirst { it.action === action && it.timeoutName == timeoutName }
            if (index == -1)
                sentryActionsDeadline.add(newDeadline)
            else
                sentryActionsDeadline[index] = newDeadline
        }
        scheduleTimeoutCheck()
    }

    fun cancelTimeout(action: SentryAction, timeoutName: String? = null) {
        synchronized(sentryActionsDeadline) {
            val iterator = sentryActionsDeadline.listIterator()
            while (iterator.hasNext()) {

                val item = iterator.next()
                // A null name cancels every timeout held by that action.
                val doCancel = item.action === action && (timeoutName == null || timeoutName == item.timeoutName)
                if (doCancel) {
                    Log.d(TAG, "#sentry cancel timeout: ${action.transactionId}, ${item.action.transactionName} - ${item.timeoutName}")
                    iterator.remove()
                }
            }
        }
        scheduleTimeoutCheck()
    }

    private fun scheduleTimeoutCheck() {
        // The pending check is removed first, so at most one check stays queued.
        uiHandler.removeCallbacks(checkActionsTimeout)

        val nextTimeoutTime = synchronized(sentryActionsDeadline) {
            sentryActionsDeadline.minOfOrNull { it.deadline } // earliest pending deadline
        }

        nextTimeoutTime?.let {
            // A deadline already in the past is clamped to zero delay; with an empty list nothing
            // is posted.
            val timeUntilNextCheck = max(0L, (nextTimeoutTime - System.currentTimeMillis()))
            Log.d(TAG, "#sentry check actions timeout in $timeUntilNextCheck")
            uiHandler.postDelayed(checkActionsTimeout, timeUntilNextCheck)
        }
    }
}
