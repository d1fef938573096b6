/*
 * Contract between settings pages and their host: shared mutable settings, two-pane navigation,
 * and save, reload and close actions.
 */
package com.pelmebex.talker.settings

import com.pelmebex.talker.main.NavigationHost
import com.pelmebex.talker.settings.details.SettingsPage
import ellevio.messenger.MutableAppSettings

interface MasterDetailSettings {
  fun reloadSettings()
  fun saveSettings(resetMutable: Boolean = true)
  fun closeDetails()
  fun navigateTo(details: SettingsPage)
  val settings: MutableAppSettings
  val navigation: NavigationHost
}
