package ellevio.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import ellevio.messenger.AppSettings

class Responses {

    @Serializable
    class LoadEmailSettings(
            val intervalDays: Int,
            val email: String? = null,
            val missedMessages: Boolean? = null,
            val missedCalls: Boolean? = null
    )

    @Serializable
    class LoadSettings(val appSettings: AppSettings? = null,
                       val pushSettings: AppSettings.JsonPushSettings? = null)

    @Serializable
    class MakePublicLink(val url: String)

    /**
     * Entries stay raw JSON, unchecked here.
     */
    @Serializable
    class OfflineEvents(val history : Array<JsonElement>)
}
