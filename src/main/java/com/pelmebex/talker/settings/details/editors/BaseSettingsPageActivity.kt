/*
 * Base activity for settings pages that edit the shared settings object held by SharedSettings.
 * onCreate counts the page and finishes at once when not authorized; otherwise it wires back
 * handling, calls the subclass's inflateSettings and titles the action bar from settingsName. Back
 * and the home button both save and then finish. An auth listener, registered only while the page
 * is resumed, resets the shared settings and closes the page on deauthorization.
 */
package com.pelmebex.talker.settings.details.editors

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.pelmebex.talker.settings.details.SharedSettings
import ellevio.messenger.AuthStorage
import ellevio.utils.addOnBackPressed
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

abstract class BaseSettingsPageActivity : AppCompatActivity() {
    protected val authStorage: AuthStorage = Injekt.get()

    abstract val settingsName: Int

    private companion object {
        /**
         * The counter is shared by every instance of every subclass, because it lives in the
         * companion object.
         */
        var openPages = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The page is counted before the auth check because an early finish still reaches
        // onDestroy, and the decrement there keeps the count balanced.
        openPages++

        if (!authStorage.isAuthorized) {
            finish()
            return
        }

        addOnBackPressed {
            backPressed()
        }

        inflateSettings()

        supportActionBar?.title = resources.getString(settingsName)
    }

    protected open fun backPressed() {
        saveSettings()
        finish()
    }

    override fun onDestroy() {
        // Shared settings are discarded once the last settings page is gone, so edits persist
        // only through the earlier saveSettings calls.
        openPages--
        if (openPages == 0 && !isChangingConfigurations) {
            SharedSettings.reset()
        }
        super.onDestroy()
    }

    override fun onPause() {
        // Removing the listener in onPause and re-adding it in onResume means only a page in the
        // foreground reacts to deauthorization.
        authStorage.removeListener(authListener)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (authStorage.isAuthorized) {
            authStorage.addListener(authListener)
        } else {
            // If deauthorization happened while the page was paused, the listener is called
            // directly; it ignores both arguments.
            authListener.onProfileDeauthorized(true, "")
        }
    }

    private val authListener = object : AuthStorage.Listener {
        override fun onProfileDeauthorized(byUser: Boolean, myAccount: String?) {
            SharedSettings.reset()
            this@BaseSettingsPageActivity.finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                saveAndFinish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    protected val settings get() = SharedSettings.settings
    protected fun saveAndFinish() {
        saveSettings()
        finish()
    }

    abstract fun inflateSettings()

    protected open fun saveSettings() {
        if (!authStorage.isAuthorized) {
            return
        }
        SharedSettings.saveSettings(false)
    }

    /**
     * Saves and then resets the shared settings without finishing the activity.
     */
    protected fun onSettingsClose() {
        saveSettings()
        SharedSettings.reset()
    }
}
