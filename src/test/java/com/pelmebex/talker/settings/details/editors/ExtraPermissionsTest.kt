package com.pelmebex.talker.settings.details.editors

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.pelmebex.talker.R
import ellevio.singletons.OverlayPermissionDialog
import ellevio.ui.dialogs.ServiceDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.time.Duration

/** The extra-permission screens the settings list opens: what they ask for, and how a grant moves them on. */
@RunWith(RobolectricTestRunner::class)
class ExtraPermissionsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun permissionsRowAsksOverlayThenRuntimePermissionsAndBackgroundGrantTurnsItsButtonOff() {
        // Background data restricted, with its system screen present
        shadowOf(app.getSystemService(ConnectivityManager::class.java))
            .setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED)
        val backgroundSettings = Intent("android.settings.IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS",
            Uri.fromParts("package", app.packageName, null))
        val screen = ComponentName("com.android.settings", "BackgroundData")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(screen)
            addIntentFilterForActivity(screen, IntentFilter(backgroundSettings.action).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("package")
            })
        }
        ShadowSettings.setCanDrawOverlays(false)

        // The settings row: a device that is neither Huawei nor MIUI gets the list screen with the full check
        val settings = Robolectric.buildActivity(Activity::class.java).setup().get()
        ExtraPermissionsOnboardingActivity.show(settings)
        val intent = shadowOf(settings).nextStartedActivity
        assertEquals(ExtraPermissionsActivity::class.java.name, intent.component?.className)
        val controller = Robolectric.buildActivity(ExtraPermissionsActivity::class.java, intent).setup()
        val activity = controller.get()

        // First pass: the overlay grant is asked through its dialog
        val asked = generateSequence { shadowOf(activity).nextStartedActivity }.toList()
        assertTrue(asked.any {
            it.component?.className == ServiceDialog::class.java.name &&
                it.getSerializableExtra("arg1") == OverlayPermissionDialog::class.java
        })
        // Back from the dialog with overlays allowed: the runtime permissions are asked
        ShadowSettings.setCanDrawOverlays(true)
        controller.pause().resume()
        idle(1100)
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.toList().containsAll(listOf(
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS)))

        // Only sections the device has are listed: no autostart screen here
        assertEquals(View.GONE, activity.findViewById<View>(R.id.titleAutostart).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.titleBackground).visibility)

        // The background button opens its system screen; once allowed there, the button turns off
        val button = activity.findViewById<View>(R.id.btnBackground)
        assertTrue(button.isEnabled)
        button.performClick()
        val opened = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(backgroundSettings.action, opened.action)
        shadowOf(app.getSystemService(ConnectivityManager::class.java))
            .setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED)
        shadowOf(activity).receiveResult(opened, Activity.RESULT_CANCELED, null)
        assertFalse(button.isEnabled)
    }

    private fun pageTitle(activity: Activity) = activity.findViewById<TextView>(R.id.title).text.toString()

    @Test
    fun onboardingAsksPermissionsOnItsFirstPageAndMovesOnOnceAnswered() {
        // Huawei and MIUI devices get this paged flow from the same row
        val permissions = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA)
        val onboarding = Intent(app, ExtraPermissionsOnboardingActivity::class.java)
        val activity = Robolectric.buildActivity(ExtraPermissionsOnboardingActivity::class.java, onboarding).setup().get()
        idle()
        assertEquals(app.getString(R.string.extra_permission_onboarding_permission_title), pageTitle(activity))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.skip).visibility)

        activity.findViewById<View>(R.id.button).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(permissions.toList(), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(*permissions)
        activity.onRequestPermissionsResult(request.requestCode, permissions,
            IntArray(permissions.size) { PackageManager.PERMISSION_GRANTED })
        idle(400)
        assertEquals(app.getString(R.string.extra_permission_onboarding_overlay_title), pageTitle(activity))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.skip).visibility)

        // With all four granted the permission page is left out
        val again = Robolectric.buildActivity(ExtraPermissionsOnboardingActivity::class.java, onboarding).setup().get()
        idle()
        assertEquals(app.getString(R.string.extra_permission_onboarding_overlay_title), pageTitle(again))
    }
}
