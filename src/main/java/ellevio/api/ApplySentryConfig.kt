package ellevio.api

import ellevio.sentry.SentryConfig
import ellevio.sentry.SentryHub

internal class ApplySentryConfig : Function1<SentryConfig, Unit> {
    override fun invoke(it: SentryConfig) {
        // Replaces the hub's whole config, so the last config applied wins.
        SentryHub.sentryConfig = it
    }
}
