/*
 * Passes activeCallChanged on to every registered listener, and is itself a VideoCalls.Listener.
 */
package ellevio.mango.vkcalls

import ellevio.classes.Listeners

class VideoCallsNotifier : Listeners<VideoCalls.Listener>(), VideoCalls.Listener {
    override fun activeCallChanged() {
        for (listener in __listeners) listener.activeCallChanged()
    }
}
