/*
 * Runs queued address book requests behind a Mango auth token. runWithAuth either starts a token
 * refresh or re-credentials the queue when its token is stale, and then enqueues the action in
 * every case. The inner Listener completes the refresh path: it installs the new token and
 * restarts the queue, or clears credentials and reports the error.
 */
package ellevio.mango.AddressBook

import ellevio.http.HttpCredentials
import ellevio.http.QueueEndpoint
import ellevio.mango.Auth.MangoAuthorizeUpdater
import ellevio.messenger.Profile

abstract class MangoAuthTokenWrapper(protected val profile: Profile,
                                     protected val mangoAuthUpdater: MangoAuthorizeUpdater,
                                     private val listener : MangoAddressBook.ErrorListener) {

    fun runWithAuth(action: QueueEndpoint, refreshRequired:  Boolean) {
        if (refreshRequired || mangoAuthUpdater.isUpdating || profile.mangoAuthToken.isEmpty()){
            // On this path the queue is stopped and its credentials are cleared. Only
            // Listener.onNewToken sets credentials and starts it again.
            getQueue().stop(false)
            getQueue().credentials = null
            mangoAuthUpdater.refresh(profile.mangoAuthToken, profile.mangoRefreshToken, Listener(action))
        } else if (getQueue().mangoToken != profile.mangoAuthToken) {
            getQueue().credentials = HttpCredentials("", profile.mangoAuthToken)
            getQueue().start()
        }
        getQueue().enqueueAction(action)
    }

    /**
     * Subclasses supply the queue, and it is fetched again at each use.
     */
    abstract fun  getQueue() : AddressBookApi

    inner class Listener(private val userAction: QueueEndpoint) : MangoAuthorizeUpdater.Listener {
        override fun onNewToken(action: QueueEndpoint, authToken: String, refreshToken: String) {
            getQueue().credentials = HttpCredentials("", authToken)
            getQueue().start()
        }

        /**
         * The error is reported with the action originally passed to runWithAuth, not the one the
         * updater hands back.
         */
        override fun onError(action: QueueEndpoint, error: Throwable) {
            getQueue().credentials = null
            listener.onError(userAction, error)
        }
    }
}
