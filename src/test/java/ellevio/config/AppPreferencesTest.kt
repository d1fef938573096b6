package ellevio.config

import android.content.Context
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Settings stored by an older version, read by a new AppPreferences as after an update (the settings model needs the app). */
@RunWith(RobolectricTestRunner::class)
class AppPreferencesTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun settingsOfAnOlderVersionAreMigratedOnceAndKept() {
        // The older format: one master switch for notifications, auto download with a Wi-Fi only flag.
        SharedPreferenceNames.DEFAULT.asSharedPreferences(context).edit().putString("appSettingsValue",
            """{"notifications":{"enabled":false},"attachments":{"autoDownload":true,"autoDownloadOnlyWifi":true},
              |"sip":{"useAutoConfig":false,"useSRTP":true}}""".trimMargin()).commit()

        for (settings in listOf(AppPreferences(context).appSettings, AppPreferences(context).appSettings)) {
            assertFalse(settings.notifications.contact.enabled)
            assertFalse(settings.notifications.group.enabled)
            assertTrue(settings.notifications.call.enabled)
            assertTrue(settings.attachments.autoDownloadOnWifi)
            assertFalse(settings.attachments.autoDownloadOnMobile)
            assertTrue(settings.sip.useAutoConfig)
            assertTrue(settings.sip.useSRTP)
        }
    }
}
