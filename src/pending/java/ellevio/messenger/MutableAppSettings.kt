package ellevio.messenger

import java.security.InvalidParameterException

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

    class Port(var portStart: Int, var portEnd: Int) {
        init {
            // Each end must lie in 1024..65535. The exception names the failing field, so Port(80,
            // 2000) fails on "portStart". The check runs only at construction.
            if (portStart !in 1024..65535) throw InvalidParameterException("portStart")
            if (portEnd !in 1024..65535) throw InvalidParameterException("portEnd")
        }

        /**
         * Two Ports are equal when both ends match; the identity of the instance is ignored.
         */
        override fun equals(other: Any?): Boolean {
            val p = (other as? Port) ?: return false
            return portStart == p.portStart && portEnd == p.portEnd
        }
    }

    /**
     * localPort is a Port, so its range is checked when that Port is built.
     */
    class ConnectionConfig(var localPort: Port, var useTCP: Boolean, var useAltPort: Boolean)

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

    class ContactsSettings(
        var sortByFirstName: Boolean,
        var showFirstNameThenLastName: Boolean,
        val enabledSources: Set<String>?
    )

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
