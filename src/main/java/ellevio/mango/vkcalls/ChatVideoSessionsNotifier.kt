/*
 * Passes onChanged on to each listener held in the inherited __listeners collection.
 */
package ellevio.mango.vkcalls

import ellevio.classes.Listeners

class ChatVideoSessionsNotifier : Listeners<ChatVideoSessions.Listener>(), ChatVideoSessions.Listener {
    override fun onChanged() {
        for (l in __listeners) l.onChanged()
    }
}
