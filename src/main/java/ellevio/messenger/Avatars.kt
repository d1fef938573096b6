package ellevio.messenger

import android.graphics.Bitmap
import android.net.Uri
import android.widget.ImageView
import ellevio.utils.simpleHash

interface Avatars {
    // binds an avatar to the given callbacks
    fun bindAvatarWithListener(
        account: String,
        type: AvatarType,
        size: AvatarSize,
        updateBlock: (account: String, file: Bitmap?) -> Unit,
        updateDefault: (account: String) -> Unit,
        uri: String?, // hint for prefetch
        name: FullName?, // hint for prefetch
    ): Long // binding id or NOT_BOUND_ID

    /**
     * Returns a binding id like bindAvatarWithListener does; release it with unbindAvatar.
     */
    fun bindAvatarToView(
        account: String,
        type: AvatarType,
        size: AvatarSize,
        imageView: ImageView,
        uri: String?, // hint for prefetch
        name: FullName?, // hint for prefetch
        defaultResourceId: Int = MATERIAL_DEFAULT_AVATAR,
    ): Long

    fun invalidateCached(account: String, avatarUri: String, cachedUri: String?)
    fun invalidateDefaultAvatar(account: String)

    // releases a binding returned by one of the bind methods
    fun unbindAvatar(bindingId: Long)
    // prefetches avatars for the given accounts
    fun loadBatch(size: AvatarSize, accounts: Array<String>)

    fun avatarForAccount(
        account: String, size: AvatarSize, completion: (account: String, file: Bitmap?) -> Unit
    )
    fun setAvatar(account: String, avatarUri: String, localUri: Uri)

    // retries avatar queries that have stalled
    fun retryStalledQueries()

    companion object {
        // The size used when binding avatars is PROFILE_EDIT.
        val AVATAR_BINDING_OPTIMAL_SIZE = AvatarSize.PROFILE_EDIT
        const val NOT_BOUND_ID = -1L
        const val PSEUDO_URI_PREFIX: String = "content://avatar-pseudo-uri/"
        // Negative sentinels for defaultResourceId, so they cannot clash with generated Android
        // resource ids, which are positive.
        const val MATERIAL_DEFAULT_AVATAR = -1
        const val MATERIAL_COLOR_ONLY_DEFAULT_AVATAR = -2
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
