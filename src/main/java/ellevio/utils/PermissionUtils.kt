/*
 * Checks runtime permissions, asks the system for the missing ones and shows a dialog listing
 * permissions that are still denied. The Activity helpers go through the top-level hasPermission
 * and hasNoPermission checks, which treat WRITE_EXTERNAL_STORAGE as granted from API 33 on. A
 * request is only sent when dismissKeyguard returns true. After a grant, defaultPermissionHandler
 * reacts to it, and alertMissingPermissions offers a route to the app's permission settings.
 */
package ellevio.utils

import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.pelmebex.talker.R
import ellevio.messenger.DeviceContactsStorage
import ellevio.singletons.Log
import ellevio.singletons.PermissionUtils
import ellevio.ui.dialogs.logged
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

fun Activity.allPermissionsGranted(permissions: List<String>): Boolean {
    // Every permission is checked instead of stopping at the first miss, so each missing one gets
    // its own warning.
    var granted = true
    permissions.forEach {
        if (hasNoPermission(this, it)) {
            Log.w(javaClass.simpleName, "#permissions $it not granted yet")
            granted = false
        }
    }
    return granted
}

// returns true if some permission is missing
fun Activity.requirePermissions(
    permissions: List<String>,
    requestCode: Int
): Boolean {
    // The result reports the missing state even when dismissKeyguard returns false and no request
    // goes out.
    val hasMissingPermission = !allPermissionsGranted(permissions)
    if (hasMissingPermission && dismissKeyguard(this)) {
        ActivityCompat.requestPermissions(this, permissions.toTypedArray(), requestCode)
    }
    return hasMissingPermission
}

// returns true if permission present
fun Activity.requirePermission(
    permission: String,
    requestCode: Int
): Boolean {
    // Unlike requirePermissions, the result is true when the permission is already present.
    val hasPermission = hasPermission(this, permission)
    if (!hasPermission && dismissKeyguard(this)) {
        ActivityCompat.requestPermissions(this, arrayOf(permission), requestCode)
    }
    return hasPermission
}

/**
 * The JVM name keeps this extension apart from the top-level hasPermission(Context, String), which
 * would otherwise have the same static signature.
 */
@JvmName("hasPermissionOf")
fun Context.hasPermission(permission: String): Boolean = hasPermission(this, permission)

@JvmName("hasNoPermissionOf")
fun Context.hasNoPermission(permission: String): Boolean = hasNoPermission(this, permission)

fun hasPermission(context: Context, permission: String): Boolean {
    // From API 33 (TIRAMISU) on, WRITE_EXTERNAL_STORAGE is reported as granted without asking the
    // system, and hasNoPermission mirrors this by returning false.
    return if (permission == WRITE_EXTERNAL_STORAGE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        true
    else ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}

fun hasNoPermission(context: Context, permission: String): Boolean {
    return if (permission == WRITE_EXTERNAL_STORAGE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        false
    else ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED
}

/**
 * Only READ_CONTACTS has an effect: it refreshes the injected DeviceContactsStorage, and every
 * other permission is ignored.
 */
fun defaultPermissionHandler(permission: String) {
    when (permission) {
        READ_CONTACTS -> {
            // update contacts
            Injekt.get<DeviceContactsStorage>().update()
        }

        else -> {

        }
    }
}

fun alertMissingPermissions(
    activity: Activity,
    missing: List<String>,
    onAlertDialog: (AlertDialog?) -> Unit,
    onCancel: () -> Unit
) {
    val labels = missing.map {
        activity.packageManager.getPermissionInfo(it, 0)?.let { info ->
            activity.resources.getString(info.labelRes)
        }
    }
    val message = labels.joinToString("\n")

    val builder = AlertDialog.Builder(activity)
        .logged
        .setTitle(R.string.permission_missing)
        .setMessage(message)
        .setCancelable(false)
        .setNegativeButton(android.R.string.cancel) { _, _ ->
            onCancel()
        }
        .setPositiveButton(R.string.navigation_settings) { _, _ ->
            PermissionUtils.showAppPermissions(activity)
        }
        .setOnDismissListener { onAlertDialog(null) }
    val alertDialog = builder.createThemedYesNo()

    // The dialog is handed to the caller before it is shown, and null is passed on dismiss, so the
    // caller can keep the reference and drop it later.
    onAlertDialog(alertDialog)
    alertDialog.show()
}
