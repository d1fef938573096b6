package ellevio.utils

import android.net.Uri
import androidx.browser.auth.AuthTabIntent
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import ellevio.singletons.Log

class CustomTabsHelper(var useAuthTab: Boolean) {


    fun launchUri(authTabLauncher: AuthTabLauncher, uri: Uri, redirectUri : String) {
        val context = authTabLauncher.activity
        // Null means no Custom Tabs provider was found, so the uri opens in a plain browser
        // instead.
        val customTabsPackage = CustomTabsClient.getPackageName(context, null)
        if (customTabsPackage == null) {
            // Если есть Chrome или другие браузеры (мобильные приложения), тогда будет установлен какой-то пакет
            // CustomTabs или null если обычные браузеры отсутствуют. Если обычных (и есть CustomTabs) полагаем, что
            // CustomTabs считается браузером по умолчанию.
            openUrlWithBrowser(context, uri.toString())
            return
        }

        when {
            // Auth Tab is used only when it is enabled and the provider supports it; otherwise a
            // Custom Tab is used.
            useAuthTab && CustomTabsClient.isAuthTabSupported(context, customTabsPackage) -> {
                Log.d(TAG, "#oidc via auth tab")

                val authTabIntent = AuthTabIntent.Builder().build()

                // The result is delivered through the launcher's callback, not returned here.
                authTabLauncher.launch(authTabIntent, uri, redirectUri)
            }
            else -> {
                Log.d(TAG, "#oidc via custom tab")

                // Load in custom tab
                val customTabsIntent = CustomTabsIntent.Builder()
                    .setShowTitle(true)
                    .setBookmarksButtonEnabled(false)
                    .setDownloadButtonEnabled(false)
                    .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                    .build()

                // Pins the intent to the same provider that was checked above.
                customTabsIntent.intent.setPackage(customTabsPackage)
                customTabsIntent.launchUrl(context, uri)
            }
        }
    }

    companion object {
        private val TAG = getNameTag(this::class)
    }
}
