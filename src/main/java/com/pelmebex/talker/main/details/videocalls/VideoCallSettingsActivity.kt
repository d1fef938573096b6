/*
 * Hosts a single settings page in a one-pane activity. onCreate hides the left pane and navigates
 * to an empty main fragment and the video calls page. A back press goes first to the details
 * fragment if it is an OnBackPressedListener. When the press is not handled, closeDetails saves
 * the shared settings and finishes. Saving and reloading both go to SharedSettings, and saving
 * happens only while the profile is authorized.
 */
package com.pelmebex.talker.main.details.videocalls

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.pelmebex.talker.R
import com.pelmebex.talker.main.NavigationHost
import com.pelmebex.talker.main.details.EmptyFragment
import com.pelmebex.talker.settings.MasterDetailSettings
import com.pelmebex.talker.settings.details.SettingsPage
import com.pelmebex.talker.settings.details.SharedSettings
import com.pelmebex.talker.settings.details.VideoCallsFragment
import ellevio.messenger.AuthStorage
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.utils.ActivityWithResult
import ellevio.utils.OnBackPressedListener
import ellevio.utils.addOnBackPressed
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * The video call settings opened from a video call: the settings page of video calls in its
 * in-call mode, alone in the details pane.
 */
class VideoCallSettingsActivity : ActivityWithResult(), MasterDetailSettings {

  /**
   * A getter, so each read returns whatever SharedSettings.settings holds at that moment.
   */
  override val settings get() = SharedSettings.settings
  override val navigation = NavigationHost()
  /**
   * Resolved from Injekt when the activity object is created, before onCreate runs.
   */
  private val authStorage: AuthStorage = Injekt.get()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_settings2)

    adjustActivityInsets(StatusStyle.dark,
      topBound = findViewById(R.id.toolbar_main),
      navigationBarStyle = NavigationStyle.light)

    val leftPane = findViewById<View>(R.id.leftPane)
    // Only the details pane is shown.
    leftPane.visibility = View.GONE
    navigation.configure(this, leftPane, findViewById(R.id.rightPane), false)
    addOnBackPressed { backPressed() }

    // EmptyFragment fills the hidden main slot, which navigateTo later passes back as
    // mainFragment.
    navigation.navigate(EmptyFragment(), VideoCallsFragment.newInstance(true))
  }

  override fun navigateTo(details: SettingsPage) {
    // Asking for the page already shown does nothing. Another page replaces the details and keeps
    // the same main fragment.
    if (navigation.detailsFragment != details)
      navigation.navigate(navigation.mainFragment, details)
  }

  override fun closeDetails() {
    // Saves before finish, so leaving by back or from the page keeps the changes while the profile
    // is authorized.
    saveSettings()
    finish()
  }

  private fun backPressed() {
    // Only true counts as handled. False, or null when the details fragment is not an
    // OnBackPressedListener, closes the activity.
    val handled = (navigation.detailsFragment as? OnBackPressedListener)?.onBackPressed(false)
    if (handled != true) closeDetails()
  }

  override fun reloadSettings() {
    SharedSettings.reset()
  }

  override fun saveSettings(resetMutable: Boolean) {
    // Nothing is saved without an authorized profile.
    if (!authStorage.isAuthorized) return
    SharedSettings.saveSettings(resetMutable = resetMutable)
  }

  /**
   * Activity results are not handled here.
   */
  override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {}

  companion object {
    fun show(context: Context) {
      context.startActivity(Intent(context, VideoCallSettingsActivity::class.java))
    }
  }
}
