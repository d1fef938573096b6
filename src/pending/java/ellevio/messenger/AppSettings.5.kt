package ellevio.messenger

import kotlinx.serialization.Serializable

@Serializable
class AppSettings {
    companion object {
        val DEFAULT = AppSettings()
    }

    @Serializable
    data class ContactsSettings(
        val sortByFirstName: Boolean = true,
        val showFirstNameThenLastName: Boolean = true,
        val enabledSources: Set<String>? = null,
    )

    @Serializable
    enum class DownloadMode(val value: String) {
        /**
         * Each value matches its entry name, and byOrdinal looks up by these strings, so renaming
         * a value sends old strings to the ALWAYS fallback.
         */
        ALWAYS("ALWAYS"),
        WIFI("WIFI"),
        MANUAL("MANUAL");

        companion object {
            /**
             * Built once from entries and keyed by value string; if two entries shared a value,
             * associateBy would keep only the last.
             */
            private val lookup = entries.associateBy { it.value }

            // Looks the mode up by its value; null or unknown values fall back to ALWAYS.
            fun byOrdinal(value: String?) =
                lookup[value ?: ALWAYS.value] ?: ALWAYS
        }
    }

    /**
     * Every field is nullable, so null stays distinct from false or an empty sound.
     */
    @Serializable
    @Suppress("ConstructorParameterNaming")
    internal data class JsonPushSettings(
        private val enablePushes: Boolean?,
        private val enableCallsPushes: Boolean?,
        private val enableContactsPushes: Boolean?,
        private val enableGroupsPushes: Boolean?,
        private val enableChannelsPushes: Boolean?,
        private val enablePendingWebchatsPushes: Boolean?,
        private val enableWebchatsPushes: Boolean?,
        private val enableSystemPushes: Boolean?,
        private val callsPushesSound: String?,
        private val contactsPushesSound: String?,
        private val groupsPushesSound: String?,
        private val channelsPushesSound: String?,
        private val pendingWebchatsPushesSound: String?,
        private val webchatsPushesSound: String?,
        private val systemPushesSound: String?,
        private val showContactsPushesContent: Boolean?,
        private val showGroupsPushesContent: Boolean?,
        private val showChannelsPushesContent: Boolean?,
        private val showPendingWebchatsPushesContent: Boolean?,
        private val showWebchatsPushesContent: Boolean?,
    )
}
