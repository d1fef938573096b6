/*
 * Loads a typed configuration from remote settings under a fixed key, and subclasses supply only
 * the parsing. getConfig reads the raw string and maps it to a config. An empty string yields the
 * default config. So does a string that parseConfig rejects with JSONException, after the error is
 * logged.
 */
package ru.ok.android.externcalls.sdk.config

import io.reactivex.rxjava3.core.Single

import org.json.JSONException

import ru.ok.android.externcalls.sdk.api.RemoteSettings
import ru.ok.android.webrtc.RTCLog

internal abstract class BaseConfigProvider<T : Any>(
    private val settings: RemoteSettings,
    private val log: RTCLog,
    private val configKey: String,
    private val defaultConfig: T,
    private val logTag: String,
) : ConfigProvider<T> {
    /**
     * Must throw JSONException for malformed input so that getConfig falls back to the default
     * config.
     */
    @Throws(JSONException::class)
    abstract fun parseConfig(config: String): T

    override fun getConfig(): Single<T> {
        return this.settings
            .get(this.configKey)
            .map { configString: String ->
                if (configString.isEmpty()) {
                    return@map this.defaultConfig
                }
                try {
                    return@map parseConfig(configString)
                } catch (error: JSONException) {
                    this.log.reportException(
                        this.logTag,
                        "Can't parse JSON configuration from $configString", error
                    )
                }
                return@map this.defaultConfig
            }
    }
}
