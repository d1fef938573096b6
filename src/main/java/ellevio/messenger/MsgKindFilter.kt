/*
 * Tests message kinds, singly or per message, and lists the kinds it covers.
 */
package ellevio.messenger

interface MsgKindFilter {
    fun containsKind(kind: MsgKind): Boolean
    fun contains(message: Message): Boolean
    fun toList(): List<MsgKind>
}
