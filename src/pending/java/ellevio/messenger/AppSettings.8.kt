package ellevio.messenger

import android.content.Context
import kotlinx.serialization.Serializable

/**
 * When decoding, fields missing from stored data take these defaults.
 */
@Serializable
data class AppSettings(
    val hideMembers: Boolean = true,
    val presenceInterval: Int = 0,
    val presenceTTL: Int = 30,
    val tryFallback: Boolean = false,
    val pttTap: Boolean = false,
    val gracePlay: Boolean = true,
    val disconnecting: Boolean = false,
    val semiDuplex: Boolean = false,
    val debugPerf: Boolean = false,
    val debugPlay: Boolean = false,
    val debugSpectrum: Boolean = false,
    val useSles: Boolean = false,
) {
    companion object {
        val DEFAULT = AppSettings()
    }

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
            fun uriForSound(context: Context, sound: String, isCallNotice: Boolean): String? {
                // An empty sound, as in NO_SOUND, yields null, meaning no sound.
                if (sound.isEmpty()) {
                    return null
                } else if (sound == BUILTIN_SOUND) {
                    return "android.resource://" + context.applicationContext.packageName + "/raw/" +
                            if (isCallNotice) "ringtone" else "notification"
                }
                // Any other value is passed through unchanged as the sound URI.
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
