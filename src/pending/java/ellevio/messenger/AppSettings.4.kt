package ellevio.messenger

import kotlinx.serialization.Serializable
import kotlin.random.Random

@Serializable
class AppSettings(
    val userName: String? = null,
    val chats: ChatsSettings = ChatsSettings(),
    val audioMessages: AudioMessagesSettings = AudioMessagesSettings(),
    val connection: ConnectionConfig? = null,

) {

    @Serializable
    class ChatsSettings(
        val sendTyping: Boolean = true,
        var syncOnPush: Boolean = true,
        var systemEmojis: Boolean = false,
        var useFolders: Boolean = true
    )

    @Serializable
    data class ConnectionConfig(
        val localPort: Port = Port.DYNAMIC_LOCAL,
        val useTCP: Boolean = false,
        val useAltPort: Boolean = false
    ) {
        // Two static random ports count as the same regardless of their actual range
        fun isSame(other: ConnectionConfig): Boolean {
            return if (this.localPort.isStaticRandom() && other.localPort.isStaticRandom())
                this.useAltPort == other.useAltPort && this.useTCP == other.useTCP
            else
                this.useAltPort == other.useAltPort &&this.useTCP == other.useTCP &&
                        this.localPort.portStart == other.localPort.portStart &&
                        this.localPort.portEnd == other.localPort.portEnd
        }

        /**
         * Checks run in priority order and return on the first match. SRTP forces TCP without the
         * alt port. TCP is dropped when it is not offered. TCP never keeps the alt port.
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
                // The upper bound is exclusive, so the port falls in 5081..65533. Start and end
                // are equal, giving one fixed port such as 40000..40000.
                val random = Random.nextInt(5081, 65534)
                return copy(localPort = Port(random, random))
            }
            return this
        }

        override fun toString() = "[useTCP: $useTCP, useAltPort: $useAltPort, localPort: ${localPort.portStart}..${localPort.portEnd}]"
    }

    @Serializable
    class AudioMessagesSettings(
        val autoPlay: Boolean = false,
        val playbackSpeed: Float = 1f,
        val useInCallPlayer: Boolean = false
    )

    /**
     * Written by hand because the class is not a data class. Unchanged sections are passed by
     * reference, so copies share the same mutable ChatsSettings.
     */
    fun copy(
        userName: String? = this.userName,
        chats: ChatsSettings = this.chats,
        audioMessages: AudioMessagesSettings = this.audioMessages,
        connection: ConnectionConfig? = this.connection
    ) = AppSettings(userName, chats, audioMessages, connection)

    companion object {
        val DEFAULT = AppSettings()
    }

}
