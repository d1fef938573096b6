/*
 * Lists the kinds of entity an avatar can belong to.
 */
package ellevio.messenger

enum class AvatarType {
    CONTACT,
    GROUP,
    CHANNEL,
    ROOM,
    WEBCHAT,
    DELETED,
    VKS
}
