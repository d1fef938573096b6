package ellevio.messenger

import kotlinx.serialization.Serializable
import ellevio.singletons.Metrica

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
        val DEFAULT = AppSettings()
    }

    /**
     * Enabled is always true. Call and system settings send no show-content flag.
     */
    fun asPushSettings() : JsonPushSettings = JsonPushSettings(
        enabled = true,
        call = notifications.call.enabled,
        contact = notifications.contact.enabled,
        group = notifications.group.enabled,
        channel = notifications.channels.enabled,
        webChatsPending = notifications.pendingWebchats.enabled,
        webChats = notifications.webchats.enabled,
        system = notifications.system.enabled,
        soundOnCall = notifications.call.sound,
        soundOnContacts = notifications.contact.sound,
        soundOnGroups = notifications.group.sound,
        soundOnChannels = notifications.channels.sound,
        soundOnWebChatsPending = notifications.pendingWebchats.sound,
        soundOnWebChats = notifications.webchats.sound,
        soundOnSystem = notifications.system.sound,
        showContentOnContacts = notifications.contact.showContent,
        showContentOnGroups = notifications.group.showContent,
        showContentOnChannels = notifications.channels.showContent,
        showContentOnWebChatsPending = notifications.pendingWebchats.showContent,
        showContentOnWebChats = notifications.webchats.showContent
    )

    /**
     * Returns a new AppSettings in which only sip differs. Unlike copy(sip = ...), the block can
     * change single fields in place.
     */
    inline fun modifySip(block: MutableAppSettings.SipSettings.() -> Unit): AppSettings {
        val newSipSettings = sip.mutableCopy()
        block(newSipSettings)
        return this@AppSettings.copy(sip = newSipSettings.copy())
    }

    /**
     * sipShowTCP is passed to getDefaultConfig, so it decides which config the port flags come
     * from.
     */
    fun toMetricaProfileSettings(sipShowTCP: Boolean): Metrica.ProfileSettings {
        val defaultConfig = sip.getDefaultConfig(sipShowTCP)
        return Metrica.ProfileSettings(
            sipKeepAlive = sip.keepAlive,
            sipOpusOnly = sipOpusOnly,
            sipAltPort = defaultConfig.useAltPort,
            sipKeepPort = defaultConfig.localPort.isStatic
        )
    }

    /**
     * True only when the codec with id 3 is enabled and every other codec is disabled. A null list
     * gives false, but an empty list gives true, as does a list with no id 3 whose codecs are all
     * disabled.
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
}
