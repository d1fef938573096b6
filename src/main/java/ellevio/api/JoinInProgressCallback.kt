/*
 * Wraps a progress callback so that each call is posted to uiHandler and runs there later rather
 * than inline.
 */
package ellevio.api

import ellevio.utils.uiHandler

internal class JoinInProgressCallback(
    private val callback: (Boolean) -> Unit
) : (Boolean) -> Unit {

    override fun invoke(inProgress: Boolean) {
        uiHandler.post {
            callback(inProgress)
        }
    }
}
