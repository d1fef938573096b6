/*
 * Holds one editable copy of the app settings, shared across settings screens and created lazily
 * from the current configuration. Changes are detected by comparing JSON encodings. saveSettings
 * writes the copy back, reapplies notifications when their part changed, and persists through the
 * injected ServerSettings.
 */
package com.pelmebex.talker.settings.details

import kotlinx.serialization.encodeToString

import ellevio.messenger.AppSettings
import ellevio.messenger.MutableAppSettings
import ellevio.messenger.ServerSettings
import ellevio.messenger.copy
import ellevio.messenger.mutableCopy
import ellevio.notifications.notificationCenter
import ellevio.serialization.json
import ellevio.settings as appConfiguration

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

object SharedSettings {
    private var _sharedMutableSettings: MutableAppSettings? = null
    val settings: MutableAppSettings get() {
        // After reset the copy is rebuilt from the stored settings, so edits made before reset are
        // dropped.
        if (_sharedMutableSettings == null) _sharedMutableSettings = appConfiguration.appSettings.mutableCopy()
        return _sharedMutableSettings!!
    }
    fun isChanged(): Boolean {
        // Returns false when no mutable copy exists yet, since nothing can have been edited.
        return _sharedMutableSettings?.copy(appConfiguration.appSettings)?.let { json.encodeToString(it) != json.encodeToString<AppSettings>(appConfiguration.appSettings) } ?: false
    }

    fun reset() {
        _sharedMutableSettings = null
    }

    fun saveSettings(resetMutable: Boolean) {
        _sharedMutableSettings?.copy(appConfiguration.appSettings)?.let {
            if (json.encodeToString(it) != json.encodeToString<AppSettings>(appConfiguration.appSettings)) {
                // This is computed before the assignment below, which would otherwise make both
                // sides equal.
                val notificationsChanged = json.encodeToString(it.notifications) != json.encodeToString(appConfiguration.appSettings.notifications)
                appConfiguration.appSettings = it
                if (notificationsChanged)  notificationCenter.applySettings()
                Injekt.get<ServerSettings>().saveSettings()
            }
            if (resetMutable) reset()
        }
    }
}
