/*
 * Contract for renewing Mango auth tokens, with listener callbacks, an in-progress flag and
 * credential erasure.
 */
package ellevio.mango.Auth

import ellevio.http.QueueEndpoint

interface MangoAuthorizeUpdater {

	interface Listener {
		fun onError(action: QueueEndpoint, error: Throwable)
		fun onNewToken(action: QueueEndpoint, authToken: String, refreshToken: String)
	}

	var isUpdating: Boolean
	fun refresh(authToken: String, refreshToken: String, listener: Listener?)
	fun eraseAll()
}
