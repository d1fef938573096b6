/*
 * Keeps the app's settings as one JSON string in shared preferences. That string is decoded lazily
 * into a cached AppSettings and re-encoded on every assignment, after which listeners registered
 * on the notifier are told on the UI handler. Construction runs migrate, which reads the stored
 * raw JSON, applies three legacy-field conversions to a mutable copy, and writes back only if at
 * least one reports that it applied. Query helpers for work hours, call notifications and
 * auto-download read the cached settings on each call.
 */
package ellevio.config

import android.content.Context
import java.util.Calendar
import java.util.TimeZone
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ellevio.classes.Foreground
import ellevio.classes.Listeners
import ellevio.messenger.AppSettings
import ellevio.messenger.ConnectivityMonitor
import ellevio.messenger.MsgKind
import ellevio.messenger.MutableAppSettings
import ellevio.messenger.copy
import ellevio.messenger.mutableCopy
import ellevio.serialization.json
import ellevio.serialization.obj
import ellevio.serialization.toJsonObjectOrNull
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.utils.getNameTag
import ellevio.utils.uiHandler

class AppPreferences(context: Context) : Preferences(context, SharedPreferenceNames.DEFAULT) {

    class AppSettingsNotifier : Listeners<AppSettings.Listener>() {
        fun notifyChanged(new: AppSettings) = _listeners.forEach { it.onChanged(new) }
    }

    private var _appSettings: AppSettings? = null

    val notifier = AppSettingsNotifier()

    // Serialized AppSettings JSON; null when nothing has been stored yet
    private var appSettingsValue: String? by OptStringPreference()

    init { migrate() }

    /**
     * Returns true when worktime is disabled. Otherwise it takes the current day and minute-of-day
     * in GMT+3 from Clock.utc(). A window whose end is before its start is treated as crossing
     * midnight by adding 1440 to finish.
     */
    fun isWorktimeNow(): Boolean = appSettings.worktime.run {
        if (!enabled) true else Calendar.getInstance(TimeZone.getTimeZone("GMT+3")).let {
            it.timeInMillis = Clock.utc()
            val curDay = it[Calendar.DAY_OF_WEEK]
            val curMinutes = it[Calendar.HOUR_OF_DAY] * 60 + it[Calendar.MINUTE]
            val start = startMinutes
            var finish = endMinutes
            if (finish < start) finish += 24 * 60

            // DAY_OF_WEEK runs Sunday=1 to Saturday=7, so (curDay+5)%7 maps Monday (2) to 0 and
            // Sunday (1) to 6, indexing workingDays from Monday.
            val calStartDay = (curDay + 5) % 7
            if (workingDays[calStartDay]  && (start .. finish).contains(curMinutes)) return true

            // This index is yesterday's: Tuesday (3) gives 0, Monday. A 22:00–02:00 window becomes
            // 1320..1560, so at 01:00 (60) on Tuesday the check against 0..120 passes if Monday is
            // a working day.
            val prevStartDay = (curDay + 4) % 7 // end time lies after midnight
            if (finish > 24*60 && workingDays[prevStartDay] && (0 .. finish - 24*60).contains(curMinutes)) return true

            false
        }
    }

    val sortByFirstName get() = appSettings.contacts.sortByFirstName
    val showFirstNameThenLastName get() = appSettings.contacts.showFirstNameThenLastName
    val sendTyping get() = appSettings.chats.sendTyping

    /**
     * When call notifications are off but the app is in the foreground, this returns an enabled
     * copy with no vibration and an empty sound. Otherwise the stored settings are returned
     * unchanged.
     */
    fun callNotifications(foreground: Foreground): AppSettings.NotifySettings =
        appSettings.notifications.call
            .let { notify ->
                if (notify.enabled || !foreground.isForeground) notify
                else notify.copy(enabled = true, vibrate = false, sound = "")
            }

    val systemNotifications: AppSettings.NotifySettings get() = appSettings.notifications.system

    var appSettings: AppSettings
        get() = _appSettings ?: run {
            // Any failure reading or decoding, including an absent or empty value, falls back to
            // AppSettings.DEFAULT. The default is cached as well, so a bad stored string is not
            // parsed again on each access.
            _appSettings = runCatching {
                val value = appSettingsValue
                if (value.isNullOrEmpty()) throw SerializationException("string is null or empty")
                json.decodeFromString<AppSettings>(value)
            }.getOrDefault(AppSettings.DEFAULT)
            _appSettings!!
        }
        set(value) {
            _appSettings = value
            appSettingsValue = json.encodeToString(value)
            // Listeners run later on the UI handler rather than inside the setter, and they
            // receive the value that was assigned.
            uiHandler.post { notifier.notifyChanged(value) }
        }

    /**
     * Returns true whenever the old notifications.enabled is a readable boolean, even when it is
     * true and nothing changes. Only false turns off the six listed categories, and a missing
     * field yields false.
     */
    private fun migrateNotificationsMasterSwitch(json: JsonObject, settings: MutableAppSettings): Boolean = runCatching {
        json.obj("notifications")["enabled"]!!.jsonPrimitive.booleanOrNull!!.let { enabled ->
            if (!enabled) with (settings.notifications) {
                contact.enabled = false
                group.enabled = false
                channels.enabled = false
                pendingWebchats.enabled = false
                webchats.enabled = false
                system.enabled = false
            }
            true
        }
    }.getOrElse { false }

    /**
     * Disabled turns both new flags off. Enabled with only-WiFi gives WiFi on and mobile off;
     * enabled without it turns both on.
     */
    private fun migrateAutodownloadSettings(json: JsonElement, settings: MutableAppSettings): Boolean = runCatching {
        val enabled = json.obj("attachments")["autoDownload"]!!.jsonPrimitive.booleanOrNull!!
        val onlyWiFi = json.obj("attachments")["autoDownloadOnlyWifi"]!!.jsonPrimitive.booleanOrNull!!
        settings.attachments.autoDownloadOnMobile = enabled && !onlyWiFi
        settings.attachments.autoDownloadOnWifi = enabled
        true
    }.getOrElse { false }

    /**
     * Sets useAutoConfig only when a sip object exists without an autoConfig key. It returns false
     * when the key is present or sip is missing.
     */
    private fun migrateSipAuto(json: JsonElement, settings: MutableAppSettings): Boolean = runCatching {
        json.jsonObject["sip"]!!.let {
            if (it.jsonObject["autoConfig"] != null) return@runCatching false
            settings.sip.useAutoConfig = true
            true
        }
    }.getOrElse { false }

    fun migrate() {
        try {
            // A null stored value throws here through !!, and the throw is logged, leaving
            // settings untouched.
            val settingsJson = json.toJsonObjectOrNull(appSettingsValue)!!
            val settings = appSettings.mutableCopy()
            // The non-short-circuit `or` makes all three migrations run on the same copy, even
            // after one returns true.
            if (migrateNotificationsMasterSwitch(settingsJson, settings) or
                migrateAutodownloadSettings(settingsJson, settings) or
                migrateSipAuto(settingsJson, settings)
            ) appSettings = settings.copy(appSettings)
        } catch (t: Throwable) {
            Log.e(this::class.getNameTag(), t)
        }
    }

    /**
     * Voice is always allowed. Fax, file, video and image need both the size limit and the flag
     * for the current network, and every other kind is refused.
     */
    fun allowAutoDownload(kind: MsgKind, fileSize: Long, connectivityMonitor: ConnectivityMonitor): Boolean {
        return when (kind) {
            MsgKind.VOICE -> true
            MsgKind.FAX, MsgKind.FILE, MsgKind.VIDEO, MsgKind.IMAGE -> appSettings.attachments.let {
                val sizeLimitAllowed = fileSize <= it.autoDownloadLimit
                val networkTypeAllowed = when {
                    // Only a connected active WiFi network uses autoDownloadOnWifi. Anything else,
                    // including no connection, falls to the mobile flag.
                    connectivityMonitor.isConnected() && connectivityMonitor.activeNetworkHasTransport(ConnectivityMonitor.ConnectionTransport.WIFI) ->
                        it.autoDownloadOnWifi
                    else -> it.autoDownloadOnMobile
                }
                sizeLimitAllowed && networkTypeAllowed
            }
            else -> false
        }
    }

    /**
     * Clearing both the string and the cache makes the next read yield AppSettings.DEFAULT.
     * Listeners are not notified.
     */
    override fun eraseAll() {
        appSettingsValue = null
        _appSettings = null
    }
}
