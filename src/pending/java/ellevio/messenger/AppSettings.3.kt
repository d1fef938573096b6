package ellevio.messenger

import kotlinx.serialization.Serializable

@Serializable
class AppSettings {
    /**
     * Every field has a default, so input lacking a field still decodes; autoDownloadLimit
     * defaults to 10 MiB, 10,485,760 bytes.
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
}
