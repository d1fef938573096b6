// Stand-in for the AppMetrica (Yandex Metrica) SDK's configuration: the API key and the two
// crash reporting switches the app sets.
package com.yandex.metrica

class YandexMetricaConfig private constructor(
    val apiKey: String,
    val crashReporting: Boolean,
    val nativeCrashReporting: Boolean,
) {
    class Builder internal constructor(private val apiKey: String) {
        private var crashReporting = true
        private var nativeCrashReporting = true

        fun withCrashReporting(enabled: Boolean) = apply { crashReporting = enabled }

        fun withNativeCrashReporting(enabled: Boolean) = apply { nativeCrashReporting = enabled }

        fun build() = YandexMetricaConfig(apiKey, crashReporting, nativeCrashReporting)
    }

    companion object {
        @JvmStatic
        fun newConfigBuilder(apiKey: String) = Builder(apiKey)
    }
}
