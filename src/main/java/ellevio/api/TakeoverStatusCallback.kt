package ellevio.api

import ellevio.utils.uiHandler

internal class TakeoverStatusCallback(
        private val callback: (Boolean) -> Unit) : Function1<Boolean, Unit> {
    override fun invoke(inProgress: Boolean) {
        // Posts to uiHandler, so the callback runs later on that handler and never inside this
        // call.
        uiHandler.post {
            callback(inProgress)
        }
    }
}
