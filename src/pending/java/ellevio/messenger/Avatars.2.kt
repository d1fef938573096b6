package ellevio.messenger

import ellevio.utils.simpleHash

fun String.isDeviceAvatarUri():Boolean {
    return this.startsWith("content://com.android.contacts/contacts/")
}

// Builds a stable fake avatar URI from the hash of this string
val String.asPseudoAvatarUri: String get() {
    return "content://avatar-pseudo-uri/" + this.simpleHash()
}

fun String.isPseudoAvatarUri():Boolean {
    return this.startsWith("content://avatar-pseudo-uri/")
}

/**
 * There is no else branch, so a new ChatType will not compile until it is given an avatar type
 * here.
 */
val ChatType.asAvatarType: AvatarType get() {
    return when (this) {
        ChatType.OPEN_CHANNEL, ChatType.CLOSED_CHANNEL -> AvatarType.CHANNEL
        ChatType.VKS_THREAD -> AvatarType.VKS
        ChatType.THREAD, ChatType.GROUP_CHAT -> AvatarType.GROUP
        ChatType.PRIVATE_CHAT -> AvatarType.CONTACT
        ChatType.EXTERNAL_CHAT -> AvatarType.CONTACT
        ChatType.WEB_CHAT -> AvatarType.WEBCHAT
        ChatType.SUPPORT_TICKET -> AvatarType.CONTACT
    }
}

/**
 * A null vcard type gets the same DELETED avatar as an explicit DELETED one.
 */
val VcardType?.asAvatarType: AvatarType get() {
    return when (this) {
        VcardType.UNKNOWN, VcardType.GUEST, VcardType.ROSTER -> AvatarType.CONTACT
        VcardType.CHAT -> AvatarType.GROUP
        VcardType.DELETED, null -> AvatarType.DELETED
    }
}
