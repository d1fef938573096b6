/*
 * Hosts the settings screens as a master–detail pair: NavigationHost puts a list page in the left
 * pane and a detail page, or an EmptyFragment placeholder, in the right pane. The first page comes
 * from an optional enum name in the launch intent. Back and the toolbar home button share one
 * path: a fragment may consume it, an open detail closes with a save, and otherwise settings are
 * saved without reset and the activity finishes. Edits live in SharedSettings and are saved only
 * while authorized; losing authorization resets them and finishes.
 */
package com.pelmebex.talker.settings

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.pelmebex.talker.R
import com.pelmebex.talker.main.NavigationHost
import com.pelmebex.talker.main.details.EmptyFragment
import com.pelmebex.talker.settings.details.SettingsPage
import com.pelmebex.talker.settings.details.SharedSettings
import ellevio.config.BuildType
import ellevio.messenger.AuthStorage
import ellevio.singletons.Log
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.ui.helpers.adjustSystemInsets
import ellevio.utils.ActivityWithResult
import ellevio.utils.OnBackPressedListener
import ellevio.utils.addOnBackPressed
import ellevio.utils.isTablet
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class SettingsActivity : ActivityWithResult(), MasterDetailSettings {

  override val settings get() = SharedSettings.settings

  override fun navigateTo(details: SettingsPage) {
    // Navigating only on change avoids replacing a page that is already shown; the main pane keeps
    // its current fragment.
    if (navigation.detailsFragment != details)
      navigation.navigate(navigation.mainFragment, details)
  }

  private val emptyFragment = EmptyFragment()
  override val navigation = NavigationHost()
  private val authStorage: AuthStorage = Injekt.get()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_settings2)

    adjustActivityInsets(StatusStyle.dark,
      topBound = findViewById<View>(R.id.toolbar_main),
      navigationBarStyle = NavigationStyle.light)
    findViewById<View?>(R.id.toolbar_details)?.also {
      it.adjustSystemInsets(top = true)
    }

    val leftPane = findViewById<View>(R.id.leftPane)
    val rightPane = findViewById<View>(R.id.rightPane)
    navigation.configure(this, leftPane, rightPane, false)

    addOnBackPressed {
      backPressed()
    }

    // A missing or empty extra yields null; an unknown name makes valueOf throw, which is logged
    // and also yields null, e.g. "CALLS" gives CALLS but "FOO" gives null.
    val pageTag = try {
      intent?.extras?.getString(ARG_PAGE, "")
        ?.takeIf { it.isNotEmpty() }
        ?.let { SettingsPageName.valueOf(it) }
    } catch (e: Exception) {
      Log.w(SettingsPageName::class.java.name, e)
      BuildType.devFeatures.logs.showValidationExceptions
      null
    }
    intent?.removeExtra(ARG_PAGE)
    // A null page still opens the list via leftPage(null), with the placeholder on the right if no
    // detail fragment is returned.
    navigation.navigate(
      SettingsList.leftPage(pageTag),
      SettingsList.fragmentFromPage(pageTag) ?: emptyFragment,
    )

    // True in landscape on any device, and in every orientation on non-tablets.
    val hasHwKeys = resources.configuration.orientation ==
      Configuration.ORIENTATION_LANDSCAPE ||
      !isTablet()
    navigation.mainToolbar.hasActionModeOverlay = hasHwKeys
    navigation.detailsToolbar.hasActionModeOverlay = hasHwKeys
  }

  /**
   * The listener is registered only while resumed, so it is removed here.
   */
  override fun onPause() {
    authStorage.removeListener(authListener)
    super.onPause()
  }

  override fun onResume() {
    super.onResume()
    if (authStorage.isAuthorized) {
      authStorage.addListener(authListener)
    } else {
      // Being unauthorized at resume runs the same reset-and-finish path as a live
      // deauthorization.
      authListener.onProfileDeauthorized(true, "")
    }
  }

  /**
   * Saving comes before the placeholder replaces the detail, so its edits are stored with the
   * default reset.
   */
  override fun closeDetails() {
    saveSettings()
    navigation.navigate(navigation.mainFragment, emptyFragment)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean =
    if (item.itemId == android.R.id.home) {
      backPressed()
      true
    } else {
      super.onOptionsItemSelected(item)
    }

  private fun backPressed() {
    // the details pane gets the back press first, the main pane only if details can't handle it
    val closeHandled = ((navigation.detailsFragment as? OnBackPressedListener)
      ?: (navigation.mainFragment as? OnBackPressedListener))?.onBackPressed(false)
    // closeHandled is null when neither fragment is a listener, false when one declined.
    when {
      closeHandled == true -> {}
      navigation.detailsFragment !is EmptyFragment -> closeDetails()
      else -> {
        // Leaving the screen saves without resetting the mutable settings, unlike closeDetails.
        saveSettings(resetMutable = false)
        finish()
      }
    }
  }

  override fun reloadSettings() {
    SharedSettings.reset()
  }

  override fun saveSettings(resetMutable: Boolean) {
    // Without authorization nothing is saved and edits stay in SharedSettings until reset.
    if (!authStorage.isAuthorized) return
    SharedSettings.saveSettings(resetMutable = resetMutable)
  }

  override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {}

  private val authListener = object : AuthStorage.Listener {
    override fun onProfileDeauthorized(byUser: Boolean, myAccount: String?) {
      SharedSettings.reset()
      finish()
    }
  }

  companion object {
    private const val ARG_PAGE = "page"

    /**
     * A null page adds no extra, so the activity opens on the default list page.
     */
    fun intent(context: Context, page: SettingsPageName?) =
      Intent(context, SettingsActivity::class.java).also { i ->
        page?.also { i.putExtra(ARG_PAGE, it.name) }
      }

    fun show(activity: FragmentActivity, page: SettingsPageName?) {
      activity.startActivity(intent(activity, page))
    }
  }
}
