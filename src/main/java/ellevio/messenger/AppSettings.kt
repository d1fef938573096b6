/*
 * Holds the app's serializable user settings as one AppSettings tree of nested groups
 * (notifications, chats, attachments, contacts, SIP, codecs, calls, work time, style), where every
 * group has a default so AppSettings() is already a full configuration. Changes produce new
 * instances through copy, as modifySip does for the SIP group. SipSettings.getConfig chooses the
 * SIP connection setup: the user or auto configuration first, and after a failure the next entry
 * in a deduplicated candidate list built with ConnectionConfig.applyFeatures, applyRandomLocal and
 * isSame. asPushSettings turns the notification group into push flags, and
 * toMetricaProfileSettings turns the SIP group into an analytics profile.
 */
package ellevio.messenger

import kotlinx.serialization.Serializable
import ellevio.singletons.Metrica
import ellevio.utils.contains
import java.security.InvalidParameterException
import kotlin.random.Random
import android.content.Context

/**
 * Root settings object; the explicit opusSettings arguments equal the OpusSettings defaults, and
 * sipCodecs defaults to the shared SipCodec.DEFAULTS list.
 */
@Serializable
data class AppSettings(
    val notifications: NotificationSettings = NotificationSettings(),
    val chats: ChatsSettings = ChatsSettings(),
    val attachments: AttachmentsSettings = AttachmentsSettings(),
    val contacts: ContactsSettings = ContactsSettings(),
    val sip: SipSettings = SipSettings(),
    val sipCodecs: List<SipCodec>? = SipCodec.DEFAULTS,
    val sipCodecsVersion: Int = 0,
    val opusSettings: OpusSettings = OpusSettings(5, false, 0, 48000, 5),
    val calls: CallsSettings = CallsSettings(),
    val worktime: Worktime = Worktime(),
    val style: AppStyle = AppStyle()
) {
    companion object {
        /**
         * Built from defaults only, so its SIP autoConfig holds one static local port picked at
         * random in 5081..65533 when the companion is initialised.
         */
        val DEFAULT = AppSettings()


        private val testConfigs  = listOf(
            ConnectionConfig(),
            ConnectionConfig(useTCP = true),
            ConnectionConfig(localPort = Port(5061, 5061), useTCP = true),
        )
    }

    /**
     * enablePushes is always true here; vksInvite, supportTickets and reminder are not mapped, and
     * the call group passes only its enabled flag and sound.
     */
    fun asPushSettings() : JsonPushSettings = JsonPushSettings(
        enablePushes = true,
        enableCallsPushes = notifications.call.enabled,
        enableContactsPushes = notifications.contact.enabled,
        enableGroupsPushes = notifications.group.enabled,
        enableChannelsPushes = notifications.channels.enabled,
        enablePendingWebchatsPushes = notifications.pendingWebchats.enabled,
        enableWebchatsPushes = notifications.webchats.enabled,
        enableSystemPushes = notifications.system.enabled,
        callsPushesSound = notifications.call.sound,
        contactsPushesSound = notifications.contact.sound,
        groupsPushesSound = notifications.group.sound,
        channelsPushesSound = notifications.channels.sound,
        pendingWebchatsPushesSound = notifications.pendingWebchats.sound,
        webchatsPushesSound = notifications.webchats.sound,
        systemPushesSound = notifications.system.sound,
        showContactsPushesContent = notifications.contact.showContent,
        showGroupsPushesContent = notifications.group.showContent,
        showChannelsPushesContent = notifications.channels.showContent,
        showPendingWebchatsPushesContent = notifications.pendingWebchats.showContent,
        showWebchatsPushesContent = notifications.webchats.showContent
    )

    /**
     * The block edits a mutable copy of sip; its copy() result then replaces sip in a new
     * AppSettings returned from copy, so the receiver keeps its own sip.
     */
    inline fun modifySip(block: (MutableAppSettings.SipSettings) -> Unit): AppSettings {
        val newSipSettings = sip.mutableCopy()
        block(newSipSettings)
        return this@AppSettings.copy(sip = newSipSettings.copy())
    }

    /**
     * Port facts come from getDefaultConfig, which is the config the connection would start with
     * when no attempt has failed yet.
     */
    fun toMetricaProfileSettings(sipShowTCP: Boolean): Metrica.ProfileSettings {
        val defaultConfig = sip.getDefaultConfig(sipShowTCP)
        return Metrica.ProfileSettings(
            enableDirectConnect = sip.keepAlive,
            enableOnlyOpus = sipOpusOnly,
            useAltPort = defaultConfig.useAltPort,
            staticPort = defaultConfig.localPort.isStatic
        )
    }

    /**
     * A null codec list gives false; an empty list gives true. Otherwise the result is true only
     * when codec id 3 is enabled and every other codec is disabled, e.g. Opus on, G.711a off,
     * G.729 on gives false.
     */
    val sipOpusOnly get() : Boolean {
        for (sipCodec in sipCodecs ?: return false) {
            if (sipCodec.id == 3) { //OPUS
                if (!sipCodec.enabled) return false
            } else {
                if (sipCodec.enabled) return false
            }
        }
        return true
    }


    /**
     * SIP options plus two connection configs: userConfig, which is used when useAutoConfig is
     * off, and autoConfig, whose default is a RANDOM_LOCAL port replaced by a random static port
     * on creation.
     */
    @Serializable
    class SipSettings(
        val dtmfMode: DialMode = DialMode.RFC2833,
        val dtmfPayload: Int = 96,
        val rtpPort: Port = Port.DEFAULT_RTP,
        val useSRTP: Boolean = false,
        val jitterBufferMode: JitterBufferMode = JitterBufferMode.ADAPTIVE,
        val jitterBufferSizeMilliseconds: Int = 200,
        val qualityUpdatePeriodMilliseconds: Long = 2000,
        val checkConnectionType: Boolean = true,
        val enableAec: Boolean = false,
        val enableVideo: Boolean = true,
        val keepAlive: Boolean = false,
        val useAutoConfig: Boolean = true,
        val autoConfig: ConnectionConfig = ConnectionConfig(
            localPort = Port.RANDOM_LOCAL
        ).applyRandomLocal(),
        val userConfig: ConnectionConfig = ConnectionConfig(),
    ) : java.io.Serializable {

        /**
         * Returns the config to try next; failedConfig is the one that just failed, and null means
         * this is a first attempt. Returns null once every candidate after the failed one has been
         * used up.
         */
        fun getConfig(
            failedConfig: ConnectionConfig?,
            skipStaticPort: Int?,
            sipShowTCP: Boolean
        ): ConnectionConfig? {

            val customConfig = userConfig.applyFeatures(sipShowTCP, useSRTP)
            // With auto config off there is no fallback chain: the user config comes back even
            // after a failure.
            if (useAutoConfig.not()) return customConfig

            val generatedConfig = autoConfig.applyFeatures(sipShowTCP, useSRTP)

            // A first attempt always gets the auto config, so the result is never null on this
            // path.
            if (failedConfig == null) return generatedConfig

            val possibleConfigs = mutableListOf(generatedConfig)
            // Candidate order: auto config, then the user config unless isSame matches it to the
            // auto config, then the test configs in list order.
            if (generatedConfig.isSame(customConfig).not()) possibleConfigs.add(customConfig)

            testConfigs.forEach { config ->
                val updated = config.applyFeatures(sipShowTCP, useSRTP).applyRandomLocal()
                if(possibleConfigs.contains { it.isSame(updated) }.not()){
                    possibleConfigs.add(updated)
                }
            }

            // With SRTP, applyFeatures has already forced TCP on every candidate, so this filter
            // leaves the list non-empty and first() below cannot fail.
            if(useSRTP) possibleConfigs.retainAll{ it.useTCP } //SRTP use only TCP

            var failedIndex = possibleConfigs.indexOfFirst { possibleConfig ->
                possibleConfig.isSame(failedConfig)
            }

            // A failed config that matches no candidate, e.g. one saved before the settings
            // changed, restarts the chain at the first candidate.
            if(failedIndex == -1) return possibleConfigs.first()

            for(i in failedIndex + 1 until possibleConfigs.size){
                val item = possibleConfigs[i]
                // Static candidates on the port given as skipStaticPort are passed over, e.g.
                // skipStaticPort 5080 skips the Port(5080, 5080) entries.
                if(skipStaticPort != null && item.localPort.portStart == skipStaticPort && item.localPort.isStatic) continue
                return item
            }
            // Reached when the failed config was the last candidate or every later one was
            // skipped.
            return null
        }

        /**
         * With no failed config, getConfig returns the user config or the auto config, after the
         * feature rules have been applied.
         */
        fun getDefaultConfig(sipShowTCP: Boolean): ConnectionConfig = getConfig(null, null, sipShowTCP) ?: autoConfig

        companion object {
            private val testConfigs = listOf<ConnectionConfig>(
                ConnectionConfig(Port.RANDOM_LOCAL, false, false),
                ConnectionConfig(Port.RANDOM_LOCAL, false, true),
                ConnectionConfig(Port.RANDOM_LOCAL, true, false),
                ConnectionConfig(Port.DYNAMIC_LOCAL, false, false),
                ConnectionConfig(Port.DYNAMIC_LOCAL, false, true),
                ConnectionConfig(Port.DYNAMIC_LOCAL, true, false),
                ConnectionConfig(Port(5080, 5080), false, false),
                ConnectionConfig(Port(5080, 5080), false, true),
                ConnectionConfig(Port(5080, 5080), true, false)
            )
            const val MAX_SIMULTANEOUS_CALLS = 6
            /**
             * 90 * 24 * 3600 = 7,776,000, which is 90 days when counted in seconds.
             */
            const val REGISTER_TIMEOUT = 90 * 24 * 3600
            const val REGISTER_UPDATE_PERIOD = 300
        }

        @Serializable
        enum class DialMode(val value: String) {
            RFC2833("RFC2833"),
            INBAND("INBAND"),
            ;

            companion object {
                private val lookup = DialMode.values().associateBy { it.value }

                /**
                 * Despite the name, this looks up by the string value; null or an unknown string
                 * gives RFC2833.
                 */
                fun byOrdinal(value: String?): DialMode = lookup[value ?: RFC2833.value] ?: RFC2833
            }
        }


        @Serializable
        enum class JitterBufferMode(val value: String) {
            ADAPTIVE("ADAPTIVE"),
            MANUAL("MANUAL"),
            ;

            companion object {
                private val lookup = JitterBufferMode.values().associateBy { it.value }

                /**
                 * Same lookup as DialMode: null or an unknown string gives ADAPTIVE.
                 */
                fun byOrdinal(value: String?): JitterBufferMode = lookup[value ?: ADAPTIVE.value] ?: ADAPTIVE
            }
        }
    }


    @Serializable
    enum class DialMode {
        RFC2833, SIP_INFO, INBAND;

        override fun toString(): String {
            // Underscores become spaces, so SIP_INFO prints as "SIP INFO".
            return super.toString().replace("_".toRegex(), " ")
        }
    }


    @Serializable
    enum class JitterBufferMode {
        FIXED, ADAPTIVE
    }



    /**
     * Inclusive local port range; portStart equal to portEnd means a single static port.
     */
    @Serializable
    data class Port(val portStart: Int, val portEnd: Int) {


        // A single fixed port other than the standard SIP ports 5060/5080
        val isStaticRandom: Boolean = isStatic && portStart != 5080 && portStart != 5060
        /**
         * Difference of the bounds, e.g. DYNAMIC_LOCAL gives 65535 - 5080 = 60455.
         */
        val range: Int = portEnd - portStart

        /**
         * Both bounds must lie in 1024..65535, otherwise construction throws and names the bad
         * bound.
         */
        init {
            if (1024 > portStart || portStart >= 65536)
                throw InvalidParameterException("portStart")

            if (1024 > portEnd || portEnd >= 65536)
                throw InvalidParameterException("portEnd")
        }



        val isStatic: Boolean
            get() = portStart == portEnd

        companion object {

            /**
             * Marker value that applyRandomLocal replaces with a random static port; 65535 is not
             * 5060 or 5080, so it also counts as static random.
             */
            val RANDOM_LOCAL = Port(65535, 65535)
            /**
             * Range starting at 5080; it is not static, so isSame compares its bounds exactly.
             */
            val DYNAMIC_LOCAL = Port(5080, 65535)
            val DEFAULT_RTP = Port(10000, 65535)
        }
    }


    fun interface ConfigChangedListener
    {
        fun onConfigChanged(oldConfig: ConnectionConfig?, newConfig: ConnectionConfig?)
    }


    @Serializable
    class SipCodec(var id: Int, var name: String, var enabled: Boolean) {
        companion object {
            /**
             * The fields are var and every AppSettings built with the default codec list shares
             * this list and these objects; ALL has the same three entries as separate instances.
             */
            val DEFAULTS = listOf<SipCodec>(
                
                SipCodec(3, "Opus", true),
                SipCodec(1, "G.711a", true),
                SipCodec(0, "G.729", true)
            )
            val ALL = listOf<SipCodec>(

                SipCodec(3, "Opus", true),
                SipCodec(1, "G.711a", true),
                SipCodec(0, "G.729", true)
            )
        }
    }


    /**
     * startMinutes and endMinutes count minutes from midnight (540 and 1080 by default);
     * workingDays holds seven entries, one per weekday.
     */
    @Serializable
    data class Worktime(
        val enabled: Boolean = false,
        val startMinutes: Int = 9 * 60, // 09:00 AM
        val endMinutes: Int = 18 * 60, // 06:00 PM
        val workingDays: BooleanArray = DEFAULT_DAYS,
    ) {
        companion object {
            // We use `false` for Sunday and Saturday, and `true` for Monday to Friday
            val DEFAULT_DAYS = booleanArrayOf(true, true, true, true, true, false, false)
        }
    }


    /** Appearance settings */
    @Serializable
    data class AppStyle(
        /** Chat background */
        val chatBackground: String = "",
    )

    /**
     * The default autoDownloadLimit is 10 * 1024 * 1024 = 10,485,760, which is 10 MiB when counted
     * in bytes.
     */
    @Serializable
    class AttachmentsSettings(
        val autoDownloadOnMobile: Boolean = true,
        val autoDownloadOnWifi: Boolean = true,
        val autoDownloadLimit: Long = 10L * 1024 * 1024,

        val cacheLimit: Long = -1
    )


    @Serializable
    class CallsSettings(
        val micGain: Int = 120,
        val speakerGain: Int = 100,

        val cameraBackground: Int = 0,
        val cameraBackgroundImageId: String? = null,

        val noiseSuppression: Int = 0,

        val feedback: Boolean = true,
        val feedbackCounter: Int = 0
    )


    @Serializable
    class ChatsSettings(
        val sendTyping: Boolean = true,
        var syncOnPush: Boolean = true,
        var systemEmojis: Boolean = false,
        var useFolders: Boolean = true
    )


    /**
     * One SIP transport setup: local port range, TCP instead of UDP, and the alternate-port flag.
     */
    @Serializable
    data class ConnectionConfig(
        val localPort: Port = Port.DYNAMIC_LOCAL,
        val useTCP: Boolean = false,
        val useAltPort: Boolean = false
    ) {
        // Two static random ports count as the same regardless of their actual range
        fun isSame(other: ConnectionConfig): Boolean {
            // This lets getConfig treat two different random picks as one candidate instead of
            // retrying the same transport twice.
            return if (this.localPort.isStaticRandom && other.localPort.isStaticRandom)
                this.useAltPort == other.useAltPort && this.useTCP == other.useTCP
            else
                this.useAltPort == other.useAltPort &&this.useTCP == other.useTCP &&
                        this.localPort.portStart == other.localPort.portStart &&
                        this.localPort.portEnd == other.localPort.portEnd
        }

        /**
         * Only the first matching rule is applied. For example, TCP and alternate port both on
         * with sipShowTCP false gives TCP off while the alternate port stays on; with SRTP the
         * result is always TCP on and alternate port off.
         */
        fun applyFeatures(sipShowTCP: Boolean, srtp: Boolean): ConnectionConfig {
            if (srtp) {
                return copy(useTCP = true, useAltPort = false)
            }
            if (!sipShowTCP && useTCP) {
                return copy(useTCP = false)
            }
            if (useTCP && useAltPort) {
                return copy(useAltPort = false)
            }
            return this
        }

        fun applyRandomLocal(): ConnectionConfig {
            if(localPort == Port.RANDOM_LOCAL) {
                // The bounds keep the pick above 5080 and below 65535, so it never matches the
                // standard ports or the RANDOM_LOCAL marker itself.
                val random = Random.nextInt(5081, 65534)
                return copy(localPort = Port(random, random))
            }
            return this
        }

        /**
         * Prints, for example, "[useTCP: false, useAltPort: false, localPort: 5080..65535]".
         */
        override fun toString() = "[useTCP: $useTCP, useAltPort: $useAltPort, localPort: ${localPort.portStart}..${localPort.portEnd}]"
    }


    @Serializable
    class AudioMessagesSettings(
        val autoPlay: Boolean = false,
        val playbackSpeed: Float = 1f,
        val useInCallPlayer: Boolean = false
    )


	/**
	 * Wire form of the push options; every field is nullable, but asPushSettings fills them all.
	 */
	@Serializable
	data class JsonPushSettings(
		val enablePushes: Boolean?,
		val enableCallsPushes: Boolean?,
		val enableContactsPushes: Boolean?,
		val enableGroupsPushes: Boolean?,
		val enableChannelsPushes: Boolean?,
		val enablePendingWebchatsPushes: Boolean?,
		val enableWebchatsPushes: Boolean?,
		val enableSystemPushes: Boolean?,
		val callsPushesSound: String?,
		val contactsPushesSound: String?,
		val groupsPushesSound: String?,
		val channelsPushesSound: String?,
		val pendingWebchatsPushesSound: String?,
		val webchatsPushesSound: String?,
		val systemPushesSound: String?,
		val showContactsPushesContent: Boolean?,
		val showGroupsPushesContent: Boolean?,
		val showChannelsPushesContent: Boolean?,
		val showPendingWebchatsPushesContent: Boolean?,
		val showWebchatsPushesContent: Boolean?,
	)


	interface Listener {
		fun onChanged(settings: AppSettings)
	}


    @Serializable
    data class ContactsSettings(
        val sortByFirstName: Boolean = true,
        val showFirstNameThenLastName: Boolean = true,
        val enabledSources: Set<String>? = null,
    )


    @Serializable
    enum class DownloadMode(val value: String) {
        ALWAYS("ALWAYS"),
        WIFI("WIFI"),
        MANUAL("MANUAL");

        companion object {
            private val lookup = entries.associateBy { it.value }

            // Looks the mode up by its value; null or unknown values fall back to ALWAYS.
            fun byOrdinal(value: String?) =
                lookup[value ?: ALWAYS.value] ?: ALWAYS
        }
    }


    /**
     * One NotifySettings per notification kind; pendingWebchats starts with enabled, showContent,
     * vibrate and lights all off but keeps the built-in sound.
     */
    @Serializable
    class NotificationSettings(
        /** Входящий звонок. */
        val call: NotifySettings = NotifySettings(),
        val vksInvite: NotifySettings = NotifySettings(),
        /** Входящий контакт. */
        val contact: NotifySettings = NotifySettings(),
        /** Группа в ожидании/приёма. */
        val group: NotifySettings = NotifySettings(),
        /** Канал/Публичная группа в ожидании/приёма. */
        val channels: NotifySettings = NotifySettings(),
        /** Новое обращение по поддержке. */
        val pendingWebchats: NotifySettings = NotifySettings(false, false, false, false),
        val webchats: NotifySettings = NotifySettings(),
        /** Диалог в поддержке ожидает действий сотрудника */
        val supportTickets: NotifySettings = NotifySettings(),
        /** Служебное уведомление. */
        val system: NotifySettings = NotifySettings(),
        /** Напоминание об отключениях. */
        val reminder: NotifySettings = NotifySettings(),
        /** Полноэкранные уведомления. */
        var useFullscreenActivity: Boolean = true
    )


    @Serializable
    data class NotifySettings(
        val enabled: Boolean = true,
        val showContent: Boolean = true,
        val vibrate: Boolean = true,
        val lights: Boolean = true,
        val sound: String = BUILTIN_SOUND,
    ) {
        companion object {
            const val BUILTIN_SOUND = "#builtin"
            const val NO_SOUND = ""
            /**
             * Turns a stored sound into a URI string: an empty string gives null, BUILTIN_SOUND
             * gives a resource URI inside the app package, and any other value is returned
             * unchanged.
             */
            fun uriForSound(context: Context, sound: String, isCallNotice: Boolean): String? {
                if (sound.isEmpty()) {
                    return null
                } else if (sound == BUILTIN_SOUND) {
                    // Call notices use the raw ringtone resource, and every other notice uses the
                    // raw notification resource.
                    return "android.resource://" + context.applicationContext.packageName + "/raw/" +
                            if (isCallNotice) "ringtone" else "notification"
                }
                return sound
            }
        }
    }


    @Serializable
    data class OpusSettings(
        val complexity: Int = 5,
        val cbr: Boolean = false,
        val bitrate: Int = 0,
        val sampleRate: Int = 48000,
        val expectedPacketLoss: Int = 5,
    )
}
