/*
 * Drives the app's permission prompts. On a qualifying first call it launches dialogs for overlay
 * and full-screen-intent access; otherwise it offers notification access and then asks for a batch
 * of runtime permissions. Counters in the config limit how often each prompt appears. Two
 * in-memory flags stop repeats within the process until enforcePermissionsRequest clears them.
 * checkNotificationPermission ends every path by running its callback, which is how
 * checkPermissions chains the runtime request after it.
 */
package ellevio.singletons

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import com.pelmebex.talker.App
import com.pelmebex.talker.R
import ellevio.getConfig
import ellevio.notifications.NotificationCenterImpl
import ellevio.notifications.getNotificationCenter
import ellevio.ui.dialogs.ServiceDialog
import ellevio.utils.createThemedYesNo
import ellevio.utils.getRootLayout
import ellevio.utils.requirePermissions

object Permissions {

    val canDrawOverlays: Boolean
        get() {
            return Settings.canDrawOverlays(App.instance).let {
                if (it) {
                    true
                } else {
                    false
                }
            }
        }

    /**
     * These flags are held in memory only, so they reset with the process or via
     * enforcePermissionsRequest.
     */
    private var allRequested = false
    private var notificationRequested = false

    fun enforcePermissionsRequest() {
        allRequested = false
        notificationRequested = false
    }

    fun hasFullScreenIntent(context: Context): Boolean {
        // Before API 34 no grant is needed, so the result is true; a missing NotificationManager
        // also yields true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return true
        return nm.canUseFullScreenIntent()
    }

    fun checkPermissions(activity: Activity, requestCode: Int) {
        with(activity) {
            val hasFullScreenIntent = hasFullScreenIntent(this)
            // True when overlay drawing is not allowed; it is checked only above API 28.
            val hasOverlayPermission =
                Build.VERSION.SDK_INT > Build.VERSION_CODES.P &&
                !Settings.canDrawOverlays(this)

            // Once the counter is no longer 0 this branch is skipped. For example, a count of 0
            // with overlay missing bumps it to 1 and launches the overlay dialog, and later calls
            // take the else branch.
            if (getConfig().ui.requestOverlayPermissionCount == 0 &&
                (hasOverlayPermission ||
                 !hasFullScreenIntent)) {

                getConfig().ui.apply {
                    requestOverlayPermissionCount++
                }

                if (hasOverlayPermission) {
                    val requestDialogArgs = Bundle()
                    // ServiceDialog receives the fragment class as arg1 and an empty argument
                    // bundle as arg2. If both grants are missing, two such activities are started.
                    val intent = Intent(this, ServiceDialog::class.java)
                        .putExtra("arg1", OverlayPermissionDialog::class.java)
                        .putExtra("arg2", requestDialogArgs)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                }
                if (!hasFullScreenIntent) {
                    val requestDialogArgs = Bundle()
                    val intent = Intent(this, ServiceDialog::class.java)
                        .putExtra("arg1", FullScreenIntentPermissionDialog::class.java)
                        .putExtra("arg2", requestDialogArgs)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                }
            } else {
                // Runtime permissions are asked only after the notification step finishes and a
                // further 1000 ms delay. No request is made if getRootLayout returns null.
                checkNotificationPermission(this) {
                    getRootLayout(this)?.postDelayed({
                        // Rechecked after the delay, since the activity may finish meanwhile.
                        // allRequested limits this to one batch per process until reset.
                        if (!isFinishing && !allRequested) {
                            allRequested = true
                            // listOfNotNull drops the null entry, so BLUETOOTH_CONNECT is
                            // requested only on API S and above.
                            val permissions = listOfNotNull(
                                Manifest.permission.POST_NOTIFICATIONS,
                                Manifest.permission.RECORD_AUDIO,
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                                    Manifest.permission.BLUETOOTH_CONNECT
                                else null,
                                Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.WRITE_CONTACTS,
                                Manifest.permission.READ_CONTACTS,
                                Manifest.permission.CAMERA,
                            )
                            requirePermissions(
                                permissions = permissions,
                                requestCode = requestCode
                            )
                        }
                    }, 1000L)
                }
            }
        }
    }

    fun checkNotificationPermission(activity: Activity, callback: (() -> Unit)?) {
        with (activity) {

            // Each early exit still runs the callback, so checkPermissions can continue.
            if (notificationRequested) {
                callback?.invoke()
                return
            }

            if (isFinishing) {
                callback?.invoke()
                return
            }

            // Stops prompting after the third attempt, once the counter exceeds 2.
            if (getConfig().ui.requestNotificationPermissionCount > 2) {
                callback?.invoke()
                return
            }

            // Only API 33 and above is checked; earlier versions fall through to the callback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val nc = NotificationCenterImpl.notificationManager(getNotificationCenter().appContext)
                if (!nc.areNotificationsEnabled()) {
                    notificationRequested = true
                    getConfig().ui.apply {
                        requestNotificationPermissionCount++
                    }
                    // On the first attempt (counter now 1) no dialog is shown and the callback
                    // runs, leaving POST_NOTIFICATIONS to the runtime batch. Attempts two and
                    // three show a dialog pointing to system settings, and the callback runs when
                    // it is dismissed.
                    if (getConfig().ui.requestNotificationPermissionCount != 1) {
                        AlertDialog.Builder(this)
                            .setTitle(R.string.extra_permission_notification_title)
                            .setMessage(R.string.extra_permission_description)
                            .setPositiveButton(R.string.action_continue) { x, _ ->
                                x.dismiss()
                                getNotificationCenter().openSystemSettings(null)
                            }
                            .setNeutralButton(R.string.action_skip) { x, _ ->
                                x.dismiss()
                            }
                            .setOnDismissListener {
                                callback?.invoke()
                            }
                            .createThemedYesNo()
                            .show()
                    } else {
                        callback?.invoke()
                    }
                    return
                }
            }
        }
        callback?.invoke()
    }

}
