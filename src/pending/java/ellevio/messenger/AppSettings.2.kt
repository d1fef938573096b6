package ellevio.messenger

import kotlinx.serialization.Serializable

@Serializable
class AppSettings {
    private val worktime = Worktime()
    private val style = AppStyle()

    /** Appearance settings */
    @Serializable
    data class AppStyle(
        /** Chat background */
        val chatBackground: String = "",
    )

}
