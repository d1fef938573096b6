/*
 * Implements FileServerApi.EventListener with no-op callbacks, except onCanRunEndpoint, which
 * returns true so every QueueEndpoint is allowed to run.
 */
package ellevio.db

import ellevio.api.FileServerApi
import ellevio.http.QueueEndpoint

class RemoteEventListener internal constructor() : FileServerApi.EventListener {
    override fun onSessionExpired() {
    }

    override fun onNonAuthorized() {
        // Not implemented
    }

    override fun onCanRunEndpoint(endpoint: QueueEndpoint): Boolean {
        return true
    }

    override fun onMakePublicLinkCompleted(publicUri: String?, error: Throwable?) {
        // Not implemented
    }
}
