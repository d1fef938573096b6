/*
 * Shows a screen of extra permission settings: notifications, background processing, battery
 * optimization, autostart and other app permissions, each with a hint that ends in a support link.
 * The background, battery and autostart sections each get a map of candidate intents to a support
 * flag from PermissionUtils, then hide, disable or wire their button. A tapped button fills
 * actionIntents and calls startNextIntent, which launches the first resolvable intent for a
 * result. onActivityResult2 then re-runs the matching update method, so the section is refreshed
 * after the user returns.
 */
package com.pelmebex.talker.settings.details.editors

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.MATCH_DEFAULT_ONLY
import android.os.Bundle
import android.view.View
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ActivityExtraPermissionsBinding
import ellevio.notifications.notificationCenter
import ellevio.singletons.Log
import ellevio.singletons.PermissionUtils
import ellevio.singletons.Permissions
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.utils.ActivityWithResult
import ellevio.utils.TAG
import ellevio.utils.setOnClickOnceListener

class ExtraPermissionsActivity : ActivityWithResult() {

    companion object {

        private const val TECH_SUPPORT_URL =
            "https://www.support-portal.example/support/android/"

        private const val EXTRA_ALL_PERMISSIONS = "all"
        private const val ALL_PERMISSION_REQUEST = 1
        private const val REQUEST_ID_BACKGROUND = 2
        private const val REQUEST_ID_BATTERY = 3
        private const val REQUEST_ID_AUTOSTART = 4

        /**
         * The flag goes into the intent extras, and onResume reads it back each time the screen
         * resumes.
         */
        fun show(context: Context, showAllPermissions: Boolean) {
            context.startActivity(
                Intent(context, ExtraPermissionsActivity::class.java)
                    .putExtra(EXTRA_ALL_PERMISSIONS, showAllPermissions)
            )
        }
    }

    private lateinit var binding: ActivityExtraPermissionsBinding

    /**
     * A queue that startNextIntent consumes from the front; every button handler replaces it
     * before launching, so an entry left over from an earlier tap is never started by another
     * section.
     */
    private var actionIntents: MutableList<Intent> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityExtraPermissionsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        adjustActivityInsets(
            StatusStyle.light,
            bottomBound = binding.frame,
            topBound = binding.frame
        )

        binding.close.setOnClickOnceListener {
            finish()
        }

        val techSupportText = resources.getString(R.string.extra_permission_more)

        binding.hintNotifications.appendUrlSpan(techSupportText, TECH_SUPPORT_URL)
        binding.hintBackground.appendUrlSpan(techSupportText, TECH_SUPPORT_URL)
        binding.hintBattery.appendUrlSpan(techSupportText, TECH_SUPPORT_URL)
        binding.hintAutostart.appendUrlSpan(techSupportText, TECH_SUPPORT_URL)
        binding.hintOther.appendUrlSpan(techSupportText, TECH_SUPPORT_URL)

        // notifications btn

        binding.btnNotifications.setOnClickOnceListener {
            actionIntents = mutableListOf()
            notificationCenter.openSystemSettings(null)
        }

        // Each update decides the section's visibility, enabled state and click handler; the same
        // methods run again from onActivityResult2.
        updateBackgroundButton()
        updateBatteryButton()
        updateAutostartButton()

        binding.btnOther.setOnClickOnceListener {
            actionIntents = mutableListOf()
            PermissionUtils.showAppPermissions(this)
        }
    }

    override fun onResume() {
        super.onResume()

        // This is read on every resume, not only the first, so returning from any settings screen
        // repeats the permission check when the flag was set.
        val allPermissions = intent.getBooleanExtra(EXTRA_ALL_PERMISSIONS, false)
        if (allPermissions) {
            Permissions.checkPermissions(this, ALL_PERMISSION_REQUEST)
        }
    }

    /**
     * Only the three section codes trigger a refresh; ALL_PERMISSION_REQUEST and any other code
     * fall through with no action.
     */
    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_ID_BACKGROUND -> updateBackgroundButton()
            REQUEST_ID_BATTERY -> updateBatteryButton()
            REQUEST_ID_AUTOSTART -> updateAutostartButton()
        }
    }

    private fun updateBackgroundButton() {
        val intents = PermissionUtils.getBackgroundProcessingIntents()

        // Takes the first key whose flag is true, in the map's iteration order; for example
        // {A=false, B=true} yields B, and all-false yields null.
        val intent = intents.entries.firstOrNull { (_, supports) -> supports }?.key

        // Three outcomes: an empty map hides the title, hint and button; entries with no true flag
        // leave the button visible but disabled; otherwise a click launches the chosen intent.
        if (intents.isEmpty()) {
            binding.titleBackground.visibility = View.GONE
            binding.hintBackground.visibility = View.GONE
            binding.btnBackground.visibility = View.GONE
        } else if (intent == null) {
            binding.btnBackground.isEnabled = false
        } else {
            binding.btnBackground.setOnClickOnceListener {
                actionIntents = mutableListOf(intent)
                startNextIntent(REQUEST_ID_BACKGROUND)
            }
        }
    }

    /**
     * Same three-way decision as updateBackgroundButton, applied to the battery section.
     */
    private fun updateBatteryButton() {
        val intents = PermissionUtils.getBatteryOptimizationIntents()

        val intent = intents.entries.firstOrNull { (_, supports) -> supports }?.key

        if (intents.isEmpty()) {
            binding.titleBattery.visibility = View.GONE
            binding.hintBattery.visibility = View.GONE
            binding.btnBattery.visibility = View.GONE
        } else if (intent == null) {
            binding.btnBattery.isEnabled = false
        } else {
            binding.btnBattery.setOnClickOnceListener {
                actionIntents = mutableListOf(intent)
                startNextIntent(REQUEST_ID_BATTERY)
            }
        }
    }

    /**
     * Same three-way decision as updateBackgroundButton, applied to the autostart section.
     */
    private fun updateAutostartButton() {
        val intents = PermissionUtils.getAutostartIntents()

        val intent = intents.entries.firstOrNull { (_, supports) -> supports }?.key

        if (intents.isEmpty()) {
            binding.titleAutostart.visibility = View.GONE
            binding.hintAutostart.visibility = View.GONE
            binding.btnAutostart.visibility = View.GONE
        } else if (intent == null) {
            binding.btnAutostart.isEnabled = false
        } else {
            binding.btnAutostart.setOnClickOnceListener {
                actionIntents = mutableListOf(intent)
                startNextIntent(REQUEST_ID_AUTOSTART)
            }
        }
    }

    /**
     * Tries queued intents in order and launches the first one that resolves to an activity, then
     * stops. If none resolves, nothing starts, no result arrives and the button is not refreshed.
     */
    private fun startNextIntent(requestCode: Int) {
        while (actionIntents.isNotEmpty()) {
            try {
                // Removing before resolving means that an entry which throws is already gone, so
                // the loop moves on to the next one instead of retrying it forever.
                val intent = actionIntents.removeAt(0)
                // MATCH_DEFAULT_ONLY limits the match to activities that accept CATEGORY_DEFAULT,
                // which is what startActivity needs for an implicit intent.
                val activityForIntent = packageManager.resolveActivity(intent, MATCH_DEFAULT_ONLY)
                if (activityForIntent != null) {
                    startActivityForResult2(intent, requestCode)
                    break
                }
            } catch (th: Throwable) {
                // The failure is logged with this activity's own launch intent, and the loop
                // continues.
                Log.eP(TAG, "#startNextIntent (${this.intent})", th)
            }
        }
    }
}
