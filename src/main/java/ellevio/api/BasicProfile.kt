/*
 * Stores the signed-in user's profile and session state in encrypted shared preferences and
 * exposes it through Profile and SessionState. Plain values map straight onto preference
 * delegates. Structured values such as permissions, services, outgoing lines, cloud storage and
 * telephony settings are kept as JSON strings, and most are decoded on first read into an
 * in-memory cache that setters and eraseAll refresh. Changes to balance, permissions, services,
 * outgoing lines and telephony settings are pushed to the registered Profile.Listener objects.
 */
package ellevio.api

import android.content.Context
import android.os.Build
import java.util.Locale
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.nullable
import ellevio.classes.Listeners
import ellevio.config.BuildType
import ellevio.config.EncryptedPreferences
import ellevio.config.SharedPreferenceNames
import ellevio.messenger.CallSettings
import ellevio.messenger.CloudStorageInfo
import ellevio.messenger.OutgoingLines
import ellevio.messenger.Profile
import ellevio.messenger.SessionState
import ellevio.messenger.Status
import ellevio.messenger.StatusType
import ellevio.messenger.UserPermissions
import ellevio.messenger.VatsServices
import ellevio.serialization.json
import ellevio.serialization.scheduleJson
import ellevio.settings
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.utils.currentStackTrace
import ellevio.utils.randomCleanUUID
import ellevio.utils.simpleHash
import ellevio.utils.takeIfNotEmpty

/**
 * Holds a process-wide copy of the product id, written by BasicProfile's init block and by its
 * productId setter; it stays empty until a profile is constructed.
 */
@JvmField
internal var myProductIdValue: String = ""

val myProductId: String
    get() = myProductIdValue

class BasicProfile(context: Context)
    : EncryptedPreferences(context, SharedPreferenceNames.DEFAULT), Profile, SessionState {

    private var productIdValue: String by StringPreference("")

    init {
        // A hash of this class's name is handed to configure before productId is first read below.
        val hash = simpleHash(javaClass.name).toCharArray()
        configure(hash)
        myProductIdValue = productId
    }

    // region deviceId

    private var storedUUID: String by EncryptedStringPreference()

    // endregion

    // region status

    private var storedStatusType: Int by IntPreference(StatusType.ONLINE.value)
    private var storedStatusText: String? by OptStringPreference()
    private var storedPreviousStatusType: Int by IntPreference(StatusType.ONLINE.value)

    // endregion

    private var listeners = Listeners<Profile.Listener>()

    // region Profile
    // ---------------------------------------------------------------------------------------------

    final override var statusDue: Long? by OptLongPreference()
    /**
     * Computed once at construction. For example, MANUFACTURER "unknown", BRAND "acme" and MODEL
     * "X1" give "acme X1", and an empty model leaves just the maker.
     */
    final override val deviceName = run {
        // the brand stands in for a missing or "unknown" manufacturer
        var maker = fieldOrEmpty { Build.MANUFACTURER }
        if (maker.isEmpty() || maker.lowercase(Locale.getDefault()) == "unknown") {
            val brand = fieldOrEmpty { Build.BRAND }
            if (brand.isNotEmpty()) maker = brand
        }
        val model = fieldOrEmpty { Build.MODEL }
        if (model.isNotEmpty()) "$maker $model" else maker
    }
    final override var version: Int by IntPreference(0)

    override var balance = ""
        get() {
            // Each read goes back to the stored preference, so the backing field only keeps the
            // last value read; any exception yields "".
            field = try { getString("balance", "")!! } catch (e: Exception) { "" }
            return field
        }
        set(value) {
            // Compares against the stored value, and listeners fire only when it differs.
            if (value != balance) {
                field = value
                edit().putString("balance", value).apply()
                listeners.notify { onBalanceChanged(value) }
            }
        }

    private var cloudStorageInfoValue: String? by OptStringPreference()

    /**
     * Stays at -1 until a value has been stored.
     */
    final override var maxFolderCount: Int by IntPreference(-1)

    private var telephonySettingsValue: String? by OptStringPreference()

    private var outgoingLinesValue: String? by OptStringPreference()

    override var outgoingLines: OutgoingLines? = null
        get() {
            // A cleared stored string, for example after eraseAll, drops the cached object. A
            // missing, empty or undecodable string is logged and null is returned, and decoding is
            // tried again on the next read.
            if (outgoingLinesValue == null) field = null
            if (field == null) {
                try {
                    val value = outgoingLinesValue!!
                    if (value.isEmpty()) throw SerializationException("string is null or empty")
                    field = json.decodeFromString(OutgoingLines.serializer(), value)
                } catch (e: Throwable) {
                    Log.e("BasicProfile.outgoingLines", e.message)
                }
            }
            return field
        }

        set(value) {
            // The flag reflects only the latest assignment. Assigning null sets it false but
            // leaves the stored string, the cache and the listeners untouched.
            _outgoingLinesValid = (value != null)
            if (value != null) {
                field = value
                outgoingLinesValue = json.encodeToString(OutgoingLines.serializer(), value)
                // Fires the same event as the telephonySettings setter.
                listeners.notify { onTelephonySettingsChanged() }
            }
        }

    /**
     * Not persisted, so it is false on every new instance until outgoingLines is assigned a
     * non-null value; eraseAll also resets it.
     */
    private var _outgoingLinesValid : Boolean = false

    final override var externalAccountDomain: String by StringPreference(EXTERNAL_CHAT_DOMAIN)

    private var permissionsValue: String? by OptStringPreference()
    private var _permissions: UserPermissions? = null

    override var permissions: UserPermissions
        get() {
            // Decoded once and cached. A missing, empty or JSON-null string, or a decode failure,
            // caches a default UserPermissions, so that string is not read again until eraseAll
            // clears the cache.
            if (_permissions == null) {
                var permissions: UserPermissions? = null
                permissionsValue?.let { value ->
                    if (value.isNotEmpty()) {
                        try {
                            permissions = json.decodeFromString(UserPermissions.serializer().nullable, value)
                        } catch (e: Exception) {
                            Log.w(UserPermissions::class.java.name, e)
                            BuildType.devFeatures.logs.showValidationExceptions
                        }
                    }
                }
                _permissions = permissions ?: UserPermissions()
            }
            return _permissions!!
        }
        set(value) {
            // The check is against the cache, which may still be unfilled. oldValue goes through
            // the getter, which fills it from storage, so listeners receive the previous or
            // default permissions.
            if (_permissions != value) {
                val oldValue = permissions
                _permissions = value
                permissionsValue = json.encodeToString(UserPermissions.serializer(), value)
                listeners.notify { onUserPermissionsChanged(oldValue) }
            }
        }

    private var vatsServicesValue: String? by OptStringPreference()
    private var _vatsServices: VatsServices? = null

    override val vatsServices: VatsServices
        get() {
            // Follows the same caching pattern as permissions, but falls back to an empty service
            // map.
            if (_vatsServices == null) {
                Log.d(TAG, "#vatsServices: init $vatsServicesValue")
                _vatsServices = vatsServicesValue?.let { value ->
                    try {
                        value.takeIf { it.isNotEmpty() }
                            ?.let { json.decodeFromString(VatsServices.serializer().nullable, it) }
                    } catch (e: Exception) {
                        Log.w(VatsServices::class.java.name, e)
                        BuildType.devFeatures.logs.showValidationExceptions
                        return@let null
                    }
                } ?: VatsServices(emptyMap())
            }
            return _vatsServices!!
        }

    /**
     * Merges the changes into the current map: existing keys survive and changed keys are
     * overwritten. For example, {A=true, B=false} plus {B=true} gives {A=true, B=true}, which is
     * stored and then announced.
     */
    override fun updateVatsServices(changedServices: Map<String, Boolean>) {
        val newVatsMap = vatsServices.services.toMutableMap()
        newVatsMap.putAll(changedServices)
        _vatsServices = VatsServices(newVatsMap)
        vatsServicesValue = _vatsServices?.let { json.encodeToString(VatsServices.serializer(), it) }
        listeners.notify { onUserServicesChanged() }

        // установка применения SRTP или RTP в настройках приложения в зависимости от сервиса
        changedServices["SRTP_ENCRYPTION"]?.let { enabled ->
            if (settings.appSettings.sip.useSRTP != enabled) {
                // Reached only when the SRTP_ENCRYPTION flag differs from the current SIP setting,
                // so appSettings is replaced only on a real change.
                settings.appSettings = settings.appSettings.modifySip { it.useSRTP = enabled }
            }
        }
    }

    /**
     * Goes through the status getter, so an expired OCCUPIED status already reads as the previous
     * status here.
     */
    override val isDndMode: Boolean
        get() = (status.type == StatusType.OCCUPIED ||
                 status.type == StatusType.OFFLINE  ||
                !settings.isWorktimeNow())

    override var callbackNumber: String? by OptStringPreference()

    override val deviceId: String
        get() = _deviceId ?: run {
            // The id is built once by hashing deviceName plus a random UUID, then kept both in
            // encrypted storage and in _deviceId. It changes only if the stored value is empty.
            var deviceId = storedUUID
            if (deviceId.isNullOrEmpty()) {
                val id = (deviceName + '|' + randomCleanUUID())
                deviceId = simpleHash(id)
                Log.i(TAG, "new deviceId = '$deviceId', built from '$id'")
                storedUUID = deviceId
            }
            _deviceId = deviceId
            deviceId
        }

    private var _deviceId: String? = null

    override var isFirstRunAfterUpdate: Boolean = false

    override var productId: String
        get() = productIdValue

        set(value) {
            // Updates both the preference and the global copy so that myProductId stays in step
            // with this profile.
            Log.w(TAG, "#setProductId '$myProductIdValue' >> '$value'")
            productIdValue = value
            myProductIdValue = value
            // Falls back to 0 in the log line when the product id is empty.
            val BHfactor = myProductId.takeIfNotEmpty() ?: 0
            Log.i(TAG, "#user: $BHfactor/$myAccountAbonentId/$deviceId")
        }

    override var offlineEventsSid: String by StringPreference("")
    override var pollingResumeSid: String by StringPreference("")
    override var initWebchatHistory by BoolPreference(true)
    override var initHistory by BoolPreference(true)
    override var initVcards by BoolPreference(true)
    override var initChatFolders by BoolPreference(true)
    override var initCallsHistory by BoolPreference(true)
    override var missedCallsCountAtSessionStart by IntPreference(0)

    override var syncWebchatHistoryFromSid by LongPreference(0L)
    override var syncCallsHistoryFromSid by LongPreference(0L)
    override var syncHistoryFromSid by LongPreference(0L)

    override var cloudStorageInfo: CloudStorageInfo
        get() {
            // Unlike outgoingLines, a missing or bad stored string caches a default
            // CloudStorageInfo rather than returning null.
            if (_cloudStorageInfo == null) {
                try {
                    val value = cloudStorageInfoValue!!
                    if (value.isEmpty()) throw SerializationException("string is null or empty")
                    _cloudStorageInfo = json.decodeFromString(CloudStorageInfo.serializer(), value)
                } catch (e: Throwable) {
                    _cloudStorageInfo = CloudStorageInfo()
                    Log.e("BasicProfile.cloudStorageInfo", e.message)
                }
            }
            return _cloudStorageInfo!!
        }

        set(value) {
            // No listener is notified for this change.
            _cloudStorageInfo = value
            cloudStorageInfoValue = json.encodeToString(CloudStorageInfo.serializer(), value)
        }

    private var _cloudStorageInfo: CloudStorageInfo? = null

    // region ТЕЛЕФОНИЯ

    override var telephonySettings: CallSettings?
        get() = telephonySettingsValue?.let {
            try {
                if (it.isEmpty()) throw SerializationException("string is null or empty")
                scheduleJson.decodeFromString(CallSettings.serializer(), it)
            } catch (e: Exception) {
                Log.e("BasicProfile.telephonySettings", e.message)
                null
            }
        }

        set(value) {
            telephonySettingsValue = if (value == null) {
                null
            } else {
                scheduleJson.encodeToString(CallSettings.serializer(), value)
            }
            // Listeners fire on every assignment, including null and an unchanged value.
            listeners.notify { onTelephonySettingsChanged() }
        }

    /**
     * Returns "" when the field is null and the literal text "null" when reading it throws, so
     * deviceName can contain that text.
     */
    private fun fieldOrEmpty(field: () -> String?) = try {
        field() ?: ""
    } catch (t: Throwable) {
        "null"
    }

    // endregion

    override var status: Status
        get() {
            val statusType = StatusType.byOrdinal(storedStatusType)
            val statusText = storedStatusText
            val status = Status(statusType, statusText)
            val statusDue = statusDue
            // The expiry applies on read only and the stored values stay as they are. For example,
            // OCCUPIED with statusDue 1000 and Clock.utc() at 1500 returns previousStatus.
            return if (status.type == StatusType.OCCUPIED && statusDue != null && statusDue <= Clock.utc())
                previousStatus
            else
                status
        }

        set(value) {
            // The text is shared with previousStatus, which has no text of its own.
            storedStatusType = value.type.value
            storedStatusText = value.text
        }

    /**
     * Only the type is kept separately; the text always comes from the current status, and the
     * setter ignores value.text.
     */
    override var previousStatus: Status
        get() = Status(StatusType.byOrdinal(storedPreviousStatusType), storedStatusText)

        set(value) {
            storedPreviousStatusType = value.type.value
        }

    override fun eraseAll() {
        // Status is reset before previousStatus so that previousStatus copies ONLINE. Clearing
        // statusDue keeps a stale expiry from applying later.
        status = Status(StatusType.ONLINE)
        statusDue = null
        previousStatus = status
        balance = ""
        cloudStorageInfo = CloudStorageInfo()
        externalAccountDomain = EXTERNAL_CHAT_DOMAIN
        // Both the cache and the stored string are cleared so that the next read rebuilds the
        // default. For outgoingLines, clearing the string is enough because its getter drops the
        // cache when the string is null.
        _permissions = null
        permissionsValue = null
        _vatsServices = null
        vatsServicesValue = null
        callbackNumber = null
        // Goes through the setter, so myProductIdValue is also emptied and the change is logged.
        productId = ""
        version = 0
        telephonySettingsValue = null
        outgoingLinesValue = null
        _outgoingLinesValid = false
    }

    override fun addListener(listener: Profile.Listener) {
        listeners.addListener(listener)
    }

    override fun removeListener(listener: Profile.Listener) {
        listeners.removeListener(listener)
    }

    override fun checkAbonentId(vcardValue: Long) {
        // A mismatch is only logged together with the current stack trace; nothing is thrown.
        if (myAccountAbonentId != vcardValue) Log.wtf("check", currentStackTrace)
    }

    override val outgoingLinesValid: Boolean
        get() = _outgoingLinesValid

    // endregion Profile
    // ---------------------------------------------------------------------------------------------

    companion object {
        private const val EXTERNAL_CHAT_DOMAIN = "@external.chat.example"
    }
}
