package ellevio.utils

/* *
 * Manage requests to the user to grant permission.
 */
interface StartForPermissionResult {
	/**
	 * The request code comes back in onRequestPermissionsResult2, so the caller can match the
	 * answer to this request.
	 */
	fun requirePermission2(permission: String, requestCode: Int) : Boolean

	/**
	 * All permissions in the list share the one request code.
	 */
	fun requirePermission2(permissions: List<String>, requestCode: Int) : Boolean

	/**
	 * Counterpart of onRequestPermissionsResult(), with the grant results
	 * keyed by permission name.
	 */
	fun onRequestPermissionsResult2(
		requestCode: Int,
		granted: Map<String, Boolean>
	)
}
