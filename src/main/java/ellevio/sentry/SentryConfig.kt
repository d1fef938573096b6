/*
 * Holds the error-reporting settings: a DSN for events, a DSN for crashes, a default transaction
 * config and per-transaction overrides keyed by action id. The class is serializable, so the same
 * shape can be decoded from the server or built in code, as the two presets in the companion are.
 * checkServerConfigChanged fetches a fresh config through a one-shot API call and hands it to a
 * callback on the UI handler. applyTo copies the JVM's HTTP proxy system properties into the SDK
 * options.
 */
package ellevio.sentry

import android.content.Context
import io.sentry.SentryOptions
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import ellevio.api.OneShotApi
import ellevio.messenger.AuthStorage
import ellevio.sentry.actions.SentryAction
import ellevio.sentry.actions.SentryLogin
import ellevio.sentry.actions.SentryUrlRequest
import ellevio.serialization.serializer
import ellevio.singletons.Log
import ellevio.utils.takeIfNotEmpty
import ellevio.utils.uiHandler
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.getOrNull

@Serializable
class SentryConfig(
    val dsn: String,
    val dsnCrash: String,
    val default: TransactionConfig,
    val transactions: Map<String, TransactionConfig> = emptyMap()
) {

    companion object {

        private const val TAG = "SentryConfig"

        /**
         * In this preset the default is built with percentRate = 0, and only the login action's
         * default id is overridden, with TransactionConfig(false, 100).
         */
        val LOGIN_ONLY = SentryConfig(
            dsn = "https://SENTRY_PUBLIC_KEY@sentry.company.example//116",
            dsnCrash = "https://SENTRY_PUBLIC_KEY@sentry.company.example//116",
            default = TransactionConfig(true, percentRate = 0),
            transactions = mapOf(
                SentryAction.defaultId(SentryLogin::class) to TransactionConfig(false, 100)
            )
        )

        /**
         * In this preset the default is TransactionConfig(false, 100), and only the URL request
         * action's id is overridden, with TransactionConfig(true, 0).
         */
        val DEBUG = SentryConfig(
            dsn = "https://SENTRY_PUBLIC_KEY@sentry.company.example//116",
            dsnCrash = "https://SENTRY_PUBLIC_KEY@sentry.company.example//116",
            default = TransactionConfig(false, 100),
            transactions = mapOf(
                SentryAction.defaultId(SentryUrlRequest::class) to TransactionConfig(true, 0)
            )
        )

        /**
         * All failures are logged and swallowed, so callers get no error signal; onNewConfig is
         * called only when the response carries an android section.
         */
        fun checkServerConfigChanged(context: Context, onNewConfig: (SentryConfig) -> Unit) {
            try {
                val oneShotApi =
                    OneShotApi.SentryConfig().onSuccess { _, body ->
                        try {
                            // A null body or a missing android section only logs an error, and the
                            // callback is not invoked.
                            if (body?.android != null) {
                                val config = body.android
                                val s = serializer.encodeToString(config)
                                Log.d(TAG, "new server config: $s")

                                // The callback is posted to uiHandler, so it runs later on that
                                // handler's thread rather than inside the network callback.
                                uiHandler.post {
                                    onNewConfig(body.android)
                                }
                            } else {
                                Log.e(TAG, "server config not found")
                            }
                        } catch (e: Throwable) {
                            Log.e(TAG, e)
                        }
                    }.onError { _, e -> Log.e(TAG, e.message) }

                // getOrNull gives null when no AuthStorage is registered, and the request then
                // falls back to AuthStorage.emptyCredentials.
                val authStorage = Injekt.getOrNull<AuthStorage>()
                OneShotApi.run(
                    context,
                    TAG,
                    oneShotApi,
                    authStorage,
                    authStorage
                        ?.let { it.talkOrAnonymousCredentials }
                        ?: AuthStorage.emptyCredentials
                )
            } catch (e: Throwable) {
                // This catch uses println, so setup failures go to standard output instead of
                // through Log.
                println("$TAG E/${e.message}")
            }
        }
    }

    fun applyTo(options: SentryOptions) {
        // A proxy is set only when both properties are non-empty; otherwise any earlier proxy on
        // options is replaced with null, for example when the host is set but the port is not.
        val host = System.getProperty("http.proxyHost")?.takeIfNotEmpty()
        val port = System.getProperty("http.proxyPort")?.takeIfNotEmpty()
        options.proxy = if (host != null && port != null) SentryOptions.Proxy(host, port) else null
    }
}
