/*
 * Holds an editable mirror of AppSettings, where every nested group is rebuilt as a class with var
 * fields. The mutableCopy extensions turn each AppSettings group into its mutable twin, and the
 * copy extensions turn each one back, group by group. Nested groups, Port and ConnectionConfig are
 * freshly built on every conversion, so changes to a mutable copy do not reach the source object.
 * Enum values, opusSettings, worktime, style and enabledSources are passed along as the same
 * references. A full round trip is mutableCopy, then edits, then copy(defaults).
 */
package ellevio.messenger

import java.security.InvalidParameterException

/**
 * Top-level holder whose groups can each be swapped or edited in place; sipCodecs may be null, and
 * that null is kept in both directions.
 */
@Suppress("MemberVisibilityCanBePrivate")
class MutableAppSettings(
    var notifications: NotificationSettings,
    var chats: ChatsSettings,
    var attachments: AttachmentsSettings,
    var contacts: ContactsSettings,
    var sip: SipSettings,
    var sipCodecs: List<AppSettings.SipCodec>?,
    var sipCodecsVersion: Int,
    var opusSettings: AppSettings.OpusSettings,
    var calls: CallsSettings,
    var worktime: AppSettings.Worktime,
    var style: AppSettings.AppStyle
) {

    /**
     * Each bound must lie in 1024..65535, otherwise construction fails: Port(80, 5000) throws
     * InvalidParameterException("portStart"), and Port(5000, 70000) throws one for "portEnd". Only
     * each bound's own range is checked.
     */
    class Port(var portStart: Int, var portEnd: Int) {
        init {
            if (portStart !in 1024..65535) throw InvalidParameterException("portStart")
            if (portEnd !in 1024..65535) throw InvalidParameterException("portEnd")
        }

        /**
         * Two ports are equal when both bounds match, whatever the instances.
         */
        override fun equals(other: Any?): Boolean {
            val p = (other as? Port) ?: return false
            return portStart == p.portStart && portEnd == p.portEnd
        }
    }

    /**
     * Used twice in SipSettings, as autoConfig and userConfig, each with its own local Port.
     */
    class ConnectionConfig(var localPort: Port, var useTCP: Boolean, var useAltPort: Boolean)

    /**
     * Media, DTMF and jitter buffer options for SIP calls; rtpPort and both configs nest Port
     * values, so their range checks also run whenever this group is built.
     */
    class SipSettings(
        var dtmfMode: AppSettings.SipSettings.DialMode,
        var dtmfPayload: Int,
        var rtpPort: Port,
        var useSRTP: Boolean,
        var jitterBufferMode: AppSettings.SipSettings.JitterBufferMode,
        var jitterBufferSizeMilliseconds: Int,
        var qualityUpdatePeriodMilliseconds: Long,
        var checkConnectionType: Boolean,
        var enableAec: Boolean,
        var enableVideo: Boolean,
        var keepAlive: Boolean,
        var useAutoConfig: Boolean,
        var autoConfig: ConnectionConfig,
        var userConfig: ConnectionConfig
    )

    class ChatsSettings(
        var sendTyping: Boolean,
        var syncOnPush: Boolean,
        /** Показывать системные эмодзи вместо кастомных */
        var systemEmojis: Boolean,
        var useFolders: Boolean
    )

    class AttachmentsSettings(
        /** Загружать автоматически через мобильную сеть если размер вложения меньше заданного */
        var autoDownloadOnMobile: Boolean,
        /** Загружать автоматически через WiFi если размер вложения меньше заданного */
        var autoDownloadOnWifi: Boolean,
        /** Предел автоматической загрузки вложения */
        var autoDownloadLimit: Long,
        /** Лимит на размер кэша вложений (данных, которые лежат в app cache) */
        var cacheLimit: Long,
    )

    /**
     * enabledSources is a val, unlike the other fields, so it can only be changed by building a
     * new ContactsSettings.
     */
    class ContactsSettings(
        var sortByFirstName: Boolean,
        var showFirstNameThenLastName: Boolean,
        val enabledSources: Set<String>?
    )

    /**
     * Each notification category has its own NotifySettings, next to one shared flag for
     * fullscreen activity.
     */
    class NotificationSettings(
        var call: NotifySettings,
        var vksInvite: NotifySettings,
        var contact: NotifySettings,
        var group: NotifySettings,
        var channels: NotifySettings,
        var pendingWebchats: NotifySettings,
        var webchats: NotifySettings,
        var supportTickets: NotifySettings,
        var system: NotifySettings,
        var reminder: NotifySettings,
        var useFullscreenActivity: Boolean
    )

    class NotifySettings(
        var enabled: Boolean, var showContent: Boolean, var vibrate: Boolean, var lights: Boolean, var sound: String
    )

    /**
     * Only cameraBackgroundImageId has a default; because the parameters after it have none,
     * callers must use named arguments to leave it out.
     */
    class CallsSettings(
        var micGain: Int,
        var speakerGain: Int,
        var cameraBackground: Int,
        var cameraBackgroundImageId: String? = null,
        var noiseSuppression: Int,
        var feedback: Boolean,
        var feedbackCounter: Int,
    )
}

/**
 * Converts every group with its own mutableCopy; sipCodecs becomes a new list, so the copy does
 * not share that list with the source.
 */
fun AppSettings.mutableCopy() = MutableAppSettings(
    notifications = notifications.mutableCopy(),
    chats = chats.mutableCopy(),
    attachments = attachments.mutableCopy(),
    contacts = contacts.mutableCopy(),
    sip = sip.mutableCopy(),
    sipCodecs = sipCodecs?.toMutableList(),
    sipCodecsVersion = sipCodecsVersion,
    opusSettings = opusSettings,
    calls = calls.mutableCopy(),
    worktime = worktime,
    style = style,
)


/**
 * Every category is copied separately, so editing one NotifySettings leaves the others and the
 * source unchanged.
 */
fun AppSettings.NotificationSettings.mutableCopy() =
    MutableAppSettings.NotificationSettings(
        call = call.mutableCopy(),
        vksInvite = vksInvite.mutableCopy(),
        contact = contact.mutableCopy(),
        group = group.mutableCopy(),
        channels = channels.mutableCopy(),
        pendingWebchats = pendingWebchats.mutableCopy(),
        webchats = webchats.mutableCopy(),
        supportTickets = supportTickets.mutableCopy(),
        system = system.mutableCopy(),
        reminder = reminder.mutableCopy(),
        useFullscreenActivity = useFullscreenActivity,
    )


fun AppSettings.ChatsSettings.mutableCopy() = MutableAppSettings.ChatsSettings(
    sendTyping = sendTyping,
    syncOnPush = syncOnPush,
    systemEmojis = systemEmojis,
    useFolders = useFolders,
)


fun AppSettings.AttachmentsSettings.mutableCopy() = MutableAppSettings.AttachmentsSettings(
    autoDownloadOnMobile = autoDownloadOnMobile,
    autoDownloadOnWifi = autoDownloadOnWifi,
    autoDownloadLimit = autoDownloadLimit,
    cacheLimit = cacheLimit,
)


fun AppSettings.ContactsSettings.mutableCopy() = MutableAppSettings.ContactsSettings(
    sortByFirstName = sortByFirstName,
    showFirstNameThenLastName = showFirstNameThenLastName,
    enabledSources = enabledSources,
)


/**
 * rtpPort, autoConfig and userConfig are rebuilt through their own mutableCopy, so all three ports
 * pass the 1024..65535 check here.
 */
fun AppSettings.SipSettings.mutableCopy() = MutableAppSettings.SipSettings(
    dtmfMode = dtmfMode,
    dtmfPayload = dtmfPayload,
    rtpPort = rtpPort.mutableCopy(),
    useSRTP = useSRTP,
    jitterBufferMode = jitterBufferMode,
    jitterBufferSizeMilliseconds = jitterBufferSizeMilliseconds,
    qualityUpdatePeriodMilliseconds = qualityUpdatePeriodMilliseconds,
    checkConnectionType = checkConnectionType,
    enableAec = enableAec,
    enableVideo = enableVideo,
    keepAlive = keepAlive,
    useAutoConfig = useAutoConfig,
    autoConfig = autoConfig.mutableCopy(),
    userConfig = userConfig.mutableCopy(),
)


fun AppSettings.NotifySettings.mutableCopy() = MutableAppSettings.NotifySettings(
    enabled = enabled,
    showContent = showContent,
    vibrate = vibrate,
    lights = lights,
    sound = sound,
)


/**
 * Builds a MutableAppSettings.Port and so runs its range check: a stored port with portStart 80
 * throws InvalidParameterException, which passes through SipSettings.mutableCopy and fails the
 * whole AppSettings.mutableCopy.
 */
fun AppSettings.Port.mutableCopy() =
    MutableAppSettings.Port(portStart = portStart, portEnd = portEnd)


fun AppSettings.ConnectionConfig.mutableCopy() = MutableAppSettings.ConnectionConfig(
    localPort = localPort.mutableCopy(),
    useTCP = useTCP,
    useAltPort = useAltPort,
)


fun AppSettings.CallsSettings.mutableCopy() = MutableAppSettings.CallsSettings(
    micGain = micGain,
    speakerGain = speakerGain,
    cameraBackground = cameraBackground,
    cameraBackgroundImageId = cameraBackgroundImageId,
    noiseSuppression = noiseSuppression,
    feedback = feedback,
    feedbackCounter = feedbackCounter,
)


/**
 * Builds the result through defaults.copy, passing every group held here, each converted back with
 * its own copy; sipCodecs becomes a new read-only list, and null stays null.
 */
fun MutableAppSettings.copy(defaults: AppSettings) = defaults.copy(
    notifications = notifications.copy(),
    chats = chats.copy(),
    attachments = attachments.copy(),
    contacts = contacts.copy(),
    sip = sip.copy(),
    sipCodecs = sipCodecs?.toList(),
    sipCodecsVersion = sipCodecsVersion,
    opusSettings = opusSettings,
    calls = calls.copy(),
    worktime = worktime,
    style = style,
)


fun MutableAppSettings.NotificationSettings.copy() =
    AppSettings.NotificationSettings(
        call = call.copy(),
        vksInvite = vksInvite.copy(),
        contact = contact.copy(),
        group = group.copy(),
        channels = channels.copy(),
        pendingWebchats = pendingWebchats.copy(),
        webchats = webchats.copy(),
        supportTickets = supportTickets.copy(),
        system = system.copy(),
        reminder = reminder.copy(),
        useFullscreenActivity = useFullscreenActivity,
    )


fun MutableAppSettings.ChatsSettings.copy() =
    AppSettings.ChatsSettings(
        sendTyping = sendTyping,
        syncOnPush = syncOnPush,
        systemEmojis = systemEmojis,
        useFolders = useFolders,
    )


fun MutableAppSettings.AttachmentsSettings.copy() =
    AppSettings.AttachmentsSettings(
        autoDownloadOnMobile = autoDownloadOnMobile,
        autoDownloadOnWifi = autoDownloadOnWifi,
        autoDownloadLimit = autoDownloadLimit,
        cacheLimit = cacheLimit,
    )


fun MutableAppSettings.ContactsSettings.copy() =
    AppSettings.ContactsSettings(
        sortByFirstName = sortByFirstName,
        showFirstNameThenLastName = showFirstNameThenLastName,
        enabledSources = enabledSources,
    )


/**
 * Rebuilds the nested ports and both connection configs, so the result shares no Port or
 * ConnectionConfig object with this mutable group.
 */
fun MutableAppSettings.SipSettings.copy() =
    AppSettings.SipSettings(
        dtmfMode = dtmfMode,
        dtmfPayload = dtmfPayload,
        rtpPort = rtpPort.copy(),
        useSRTP = useSRTP,
        jitterBufferMode = jitterBufferMode,
        jitterBufferSizeMilliseconds = jitterBufferSizeMilliseconds,
        qualityUpdatePeriodMilliseconds = qualityUpdatePeriodMilliseconds,
        checkConnectionType = checkConnectionType,
        enableAec = enableAec,
        enableVideo = enableVideo,
        keepAlive = keepAlive,
        useAutoConfig = useAutoConfig,
        autoConfig = autoConfig.copy(),
        userConfig = userConfig.copy(),
    )


fun MutableAppSettings.NotifySettings.copy() =
    AppSettings.NotifySettings(
        enabled = enabled,
        showContent = showContent,
        vibrate = vibrate,
        lights = lights,
        sound = sound
    )


/**
 * Creates a new immutable port from the current bounds.
 */
fun MutableAppSettings.Port.copy() =
    AppSettings.Port(portStart = portStart, portEnd = portEnd)


fun MutableAppSettings.ConnectionConfig.copy() =
    AppSettings.ConnectionConfig(
        localPort = localPort.copy(),
        useTCP = useTCP,
        useAltPort = useAltPort,
    )


/**
 * Moves every call field, including a null cameraBackgroundImageId, into a new
 * AppSettings.CallsSettings.
 */
fun MutableAppSettings.CallsSettings.copy() =
    AppSettings.CallsSettings(
        micGain = micGain,
        speakerGain = speakerGain,
        cameraBackground = cameraBackground,
        cameraBackgroundImageId = cameraBackgroundImageId,
        noiseSuppression = noiseSuppression,
        feedback = feedback,
        feedbackCounter = feedbackCounter
    )
