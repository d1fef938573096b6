/*
 * Extensions that recognise device-contact and pseudo avatar URIs, build a pseudo URI from the
 * string's simpleHash, and map chat types to avatar styles.
 */
package ellevio.messenger

import ellevio.utils.simpleHash

fun String.isDeviceAvatarUri(): Boolean = startsWith("content://com.android.contacts/contacts/")

val String.asPseudoAvatarUri get() = Avatars.PSEUDO_URI_PREFIX + simpleHash()

fun String.isPseudoAvatarUri() = startsWith(Avatars.PSEUDO_URI_PREFIX)

/**
 * Has no else branch, so a new ChatType fails to compile until it is given an avatar type here.
 */
val ChatType.asAvatarType get() = when (this) {
    ChatType.OPEN_CHANNEL, ChatType.CLOSED_CHANNEL -> AvatarType.CHANNEL
    ChatType.VKS_THREAD -> AvatarType.VKS
    ChatType.THREAD, ChatType.GROUP_CHAT -> AvatarType.GROUP
    ChatType.PRIVATE_CHAT -> AvatarType.CONTACT
    ChatType.EXTERNAL_CHAT -> AvatarType.CONTACT
    ChatType.WEB_CHAT -> AvatarType.WEBCHAT
    ChatType.SUPPORT_TICKET -> AvatarType.CONTACT
}
