/*
 * Holds a list of message kinds and checks whether a message or a kind matches any entry.
 */
package ellevio.db

import ellevio.messenger.Message
import ellevio.messenger.MsgKind
import ellevio.messenger.MsgKindFilter
import ellevio.messenger.TextMessage

class MsgKindFilterImpl(items: List<MsgKind>): ArrayList<MsgKind>(items), MsgKindFilter {
    /**
     * A LINK entry matches only a TextMessage whose link is not null; other entries match on the
     * identical kind.
     */
    override fun contains(message: Message): Boolean {
        for (item in this) {
            if (item === MsgKind.LINK) {
                if (message is TextMessage && message.link != null) return true
            }
            else {
                if (message.kind === item) return true
            }
        }
        return false
    }

    /**
     * With no message to inspect, a LINK entry accepts TEXT. For example, [LINK] gives true for
     * TEXT and false for LINK.
     */
    override fun containsKind(kind: MsgKind): Boolean {
        for (item in this) {
            if (item === MsgKind.LINK) {
                if (kind === MsgKind.TEXT) return true
            }
            else {
                if (kind === item) return true
            }
        }
        return false
    }

    override fun toList(): List<MsgKind> = this
}
