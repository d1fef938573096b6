/*
 * Stores SentryConfig and HubEnvironment as serialized strings in the Sentry shared preferences.
 * Both are decoded once at construction and fall back to defaults when missing or invalid. Setters
 * update the in-memory value and write the string only when it differs.
 */
package ellevio.sentry

import android.content.Context

import kotlinx.serialization.encodeToString

import ellevio.config.BuildType
import ellevio.config.Preferences
import ellevio.config.SharedPreferenceNames
import ellevio.serialization.serializer
import ellevio.serverApi
import ellevio.singletons.Log

class SentryPreferences(context: Context) :
    Preferences(context, SharedPreferenceNames.Sentry) {

    /**
     * When true, config is pinned to SentryConfig.DEBUG on both read and write.
     */
    private var debugConfig = false
    private var stored by OptStringPreference()

    var config: SentryConfig = run {
        if (debugConfig)
            return@run SentryConfig.DEBUG

        val stored = stored

        // Decode failures are logged as warnings and fall through to LOGIN_ONLY, like a missing
        // value.
        val result: SentryConfig? = if (stored.isNullOrEmpty().not()) {
            try {
                serializer.decodeFromString<SentryConfig?>(stored!!)
            } catch (ex: Exception) {
                Log.w(SentryConfig::class.java.name, ex)
                BuildType.devFeatures.logs.showValidationExceptions
                null
            }
        } else {
            null
        }

        result ?: SentryConfig.LOGIN_ONLY
    }
        set(value) {
            if (debugConfig) {
                field = SentryConfig.DEBUG
                return
            }

            field = value
            val result = serializer.encodeToString(value)

            // Skips the preference write when the serialized form is unchanged.
            if (result != stored)
                stored = result
        }

    /**
     * Declared before environment so its delegate exists when that initializer reads it.
     */
    private var _environment by OptStringPreference()

    var environment: HubEnvironment = run {
        val configuration = _environment

        val result: HubEnvironment? = if (configuration.isNullOrEmpty().not()) {
            try {
                serializer.decodeFromString<HubEnvironment?>(configuration!!)
            } catch (ex: Exception) {
                Log.w(HubEnvironment::class.java.name, ex)
                BuildType.devFeatures.logs.showValidationExceptions
                null
            }
        } else {
            null
        }

        // The fallback uses id 0, empty strings and serverApi.NAME.
        result ?: HubEnvironment(0, "", "", serverApi.NAME)
    }
        set(value) {
            field = value
            val result = serializer.encodeToString(value)

            if (result != _environment)
                _environment = result
        }

    var deviceId: String by StringPreference("")
}
