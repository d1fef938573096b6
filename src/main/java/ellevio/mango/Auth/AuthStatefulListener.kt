/*
 * Holds authorization callbacks until a listener is present. When a listener is set, a callback is
 * delivered at once. Otherwise it is wrapped in a Runnable and kept in pendingActions until
 * checkPendingActions replays and empties the list. Each Runnable reads the listener at replay
 * time, so a replay with no listener discards it.
 */
package ellevio.mango.Auth

import ellevio.http.QueueEndpoint

class AuthStatefulListener : MangoAuthorizer.Listener {

    var listener: MangoAuthorizer.Listener? = null

    val pendingActions = mutableListOf<Runnable>()

    /**
     * Shared by the four success callbacks; onError repeats the same buffering by hand.
     */
    private fun notify(action: (MangoAuthorizer.Listener ) -> Unit) {
        val currentListener = listener
        if (currentListener == null) {
            pendingActions.add(Runnable {
                listener?.let {
                    action(it) }
            })
        } else {
            action(currentListener)
        }
    }

    fun checkPendingActions() {
        // Copying and clearing first means anything buffered while these actions run waits for the
        // next call instead of altering the list being iterated.
        val actionsCopy = pendingActions.toList()
        pendingActions.clear()
        for (action in actionsCopy) {
            action.run()
        }
    }

    override fun onError(action: QueueEndpoint, error: Throwable) {
        val currentListener = listener
        if (currentListener == null) {
            pendingActions.add(Runnable {
                listener?.onError(action, error) })
        } else {
            currentListener.onError(action, error)
        }
    }

    override fun onCodeSent(user: String, nextDelaySeconds: Int) {
        notify { listener -> listener.onCodeSent(user, nextDelaySeconds) }
    }

    override fun onNewToken(action: QueueEndpoint, authToken: String, refreshToken: String) {
        notify { listener -> listener.onNewToken(action, authToken, refreshToken) }
    }

    override fun onSipList(authToken: String, sips: Array<String>) {
        notify { listener -> listener.onSipList(authToken, sips) }
    }

    override fun onCredentialsSet(authToken: String) {
        notify { listener -> listener.onCredentialsSet(authToken) }
    }
}
