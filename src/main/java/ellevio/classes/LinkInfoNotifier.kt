/*
 * Delivers a finished link preview to every registered listener under the URL originally
 * requested.
 */
package ellevio.classes

import ellevio.messenger.LinkInfo.Listener
import ellevio.messenger.TextMessage.Link

class LinkInfoNotifier : Listeners<Listener>() {
    fun notifyGotLink(normalizedUrl: String, info: Link) {
        for (it in __listeners) {
            it.onGotLink(normalizedUrl, info)
        }
    }
}
