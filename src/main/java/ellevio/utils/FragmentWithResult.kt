/*
 * Base fragment that wraps the Activity Result API so subclasses can start activities and request
 * permissions with an integer request code, and get the answer back in onActivityResult2 or
 * onRequestPermissionsResult2. The activity launcher is registered when the fragment is
 * constructed. The permission launcher is registered in a lifecycle onCreate observer. Both are
 * cleared in onDestroy, and after that a launch call only logs. Each launcher has one stored code,
 * so a result comes back with the code from the latest call of that kind.
 */
package ellevio.utils

import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import ellevio.singletons.Log

abstract class FragmentWithResult : Fragment(),
        StartForResult,
        StartForPermissionResult {

    private var startForResult: ActivityResultLauncher<Intent>? = null
    /**
     * Request code handed back with the next activity result; it stays -1 until the first launch.
     */
    private var requestCode = -1

    private var startForPermissionResult: ActivityResultLauncher<Array<String>>? = null
    private var requestPermissionCode = -1

    /**
     * The code is stored before launching because the result callback reads this field when the
     * result arrives.
     */
    override fun startActivityForResult2(intent: Intent, requestCode: Int) {
        this.requestCode = requestCode
        if (startForResult == null) {
            Log.wtf("check", "использование startActivityForResult2 невозможно" + "\n" + getCurrentStackTrace())
        }
        startForResult?.launch(intent)
    }

    /**
     * Returns true at once if the permission is already granted. Otherwise it starts a request and
     * returns false, and the answer arrives later through onRequestPermissionsResult2. With no
     * context it returns false and makes no request.
     */
    override fun requirePermission2(permission: String, requestCode: Int): Boolean {
        val context = context
        if (context == null) {
            android.util.Log.w(javaClass.simpleName, "#hasPermission2 is not available: context == null")
            return false
        }
        val hasPermission = hasPermission(context, permission)
        if (!hasPermission) {
            requestPermissionCode = requestCode
            if (startForPermissionResult == null) {
                Log.wtf("check", "использование hasPermission2 невозможно" + "\n" + getCurrentStackTrace())
            }
            startForPermissionResult?.launch(arrayOf(permission))
        }
        return hasPermission
    }

    override fun requirePermission2(permissions: List<String>, requestCode: Int): Boolean {
        val context = context
        if (context == null) {
            android.util.Log.w(javaClass.simpleName, "#hasPermission2 is not available: context == null")
            return false
        }
        // Only the missing permissions are requested. An empty list, or one where every permission
        // is granted, returns true without a request.
        val noPermissions = permissions.filter { hasNoPermission(context, it) }

        if (noPermissions.isNotEmpty()) {
            requestPermissionCode = requestCode
            if (startForPermissionResult == null) {
                Log.wtf("check", "использование hasPermission2 невозможно" + "\n" + getCurrentStackTrace())
            }
            startForPermissionResult?.launch(noPermissions.toTypedArray())
        }
        return noPermissions.isEmpty()
    }

    init {
        startForResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onActivityResult2(requestCode, it.resultCode, it.data)
        }
    }

    /**
     * Does nothing by default; subclasses override it to receive the map from permission to
     * granted flag.
     */
    override fun onRequestPermissionsResult2(requestCode: Int, granted: Map<String, Boolean>) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onCreate(owner: LifecycleOwner) {
                this@FragmentWithResult.apply {
                    // Keeps the launcher from init and registers a new one only when this field is
                    // null.
                    startForResult = startForResult
                            ?: registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                                onActivityResult2(requestCode, it.resultCode, it.data)
                            }
                    startForPermissionResult = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
                        onRequestPermissionsResult2(requestPermissionCode, it)
                    }
                }
            }

            override fun onDestroy(owner: LifecycleOwner) {
                startForResult = null
                startForPermissionResult = null
            }
        })
    }
}
