package ellevio.utils

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

/**
 * The activity counterpart of [FragmentWithResult]: ActivityResult launchers behind
 * callback-style methods that carry a request code.
 */
abstract class ActivityWithResult : AppCompatActivity(),
        StartForResult,
        StartForPermissionResult {

    /** Only one pending code is kept, as in [FragmentWithResult]. */
    private var requestCode = -1
    private var requestPermissionCode = -1

    // Registered at construction, before the activity is created, as registerForActivityResult requires.
    private val startForResult: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onActivityResult2(requestCode, it.resultCode, it.data)
        }

    private val startForPermissionResult: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            onRequestPermissionsResult2(requestPermissionCode, it)
        }

    override fun startActivityForResult2(intent: Intent, requestCode: Int) {
        this.requestCode = requestCode
        startForResult.launch(intent)
    }

    /** Does nothing by default. Subclasses override it to receive the result. */
    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    /**
     * Returns true only if the permission is already granted. On false, the answer arrives through
     * onRequestPermissionsResult2.
     */
    override fun requirePermission2(permission: String, requestCode: Int): Boolean =
        requirePermission2(listOf(permission), requestCode)

    override fun requirePermission2(permissions: List<String>, requestCode: Int): Boolean {
        // Only missing permissions are requested. An empty list returns true without launching.
        val noPermissions = permissions.filter { hasNoPermission(this, it) }
        if (noPermissions.isNotEmpty()) {
            requestPermissionCode = requestCode
            startForPermissionResult.launch(noPermissions.toTypedArray())
        }
        return noPermissions.isEmpty()
    }

    /** Does nothing by default. Subclasses override it to receive the grant map. */
    override fun onRequestPermissionsResult2(requestCode: Int, granted: Map<String, Boolean>) {
    }
}
