/*
 * Turns the round bitmaps of NotificationAvatarBitmaps into IconCompat icons and keeps its own
 * per-account icon cache in front of that layer. get answers fixed and ticket accounts from
 * prebuilt icons; otherwise it wraps the bitmap from bitmaps.get and caches the result. Later
 * updates from the bitmap layer arrive through internalListener, which replaces the cached icon
 * and passes both bitmap and icon to the listener. clear resets both layers.
 */
package ellevio.ui.avatar

import android.content.Context
import android.graphics.Bitmap
import androidx.core.graphics.drawable.IconCompat
import ellevio.api.myAccount
import ellevio.api.tickets.ticketIdFromAccount
import ellevio.messenger.AvatarSize
import ellevio.messenger.AvatarType
import ellevio.messenger.Avatars
import ellevio.messenger.FullName

class NotificationAvatarIcons(
    context: Context,
    avatarStorage: Avatars,
    private val listener: Listener
) {
    companion object {
        // Upper bound on the number of cached icons
        private const val COUNT_LIMIT = 100
    }

    fun interface Listener {
        fun onUpdate(account: String, bitmap: Bitmap, icon: IconCompat)
    }

    /**
     * Passed to the bitmap layer as its listener, so each later avatar update rebuilds the icon,
     * overwrites the cache entry and is forwarded.
     */
    private val internalListener = NotificationAvatarBitmaps.Listener { account, bitmap ->
        val icon = IconCompat.createWithBitmap(bitmap)
        cache[account] = icon
        listener.onUpdate(account, bitmap, icon)
    }

    private val bitmaps = NotificationAvatarBitmaps(context, avatarStorage, internalListener)

    /**
     * Prebuilt icons for the fixed accounts, each wrapping a shared bitmap once.
     */
    private val defaultIcon = IconCompat.createWithBitmap(bitmaps.defaultAvatar)
    private val myIcon = IconCompat.createWithBitmap(bitmaps.myAvatar)
    private val serviceChatIcon = IconCompat.createWithBitmap(bitmaps.serviceChatAvatar)
    private val favoritesChatIcon = IconCompat.createWithBitmap(bitmaps.favoritesChatAvatar)
    private val supportTicketsIcon = IconCompat.createWithBitmap(bitmaps.supportTicketsAvatar)

    private val cache = mutableMapOf<String, IconCompat>()

    fun get(account: String, name: FullName, avatarUri: String?, type: AvatarType, avatarSize: AvatarSize): IconCompat {
        if (account.isEmpty()) return defaultIcon
        if (account == myAccount) return myIcon
        if (account == "mango@telecom.service") return serviceChatIcon
        if (account == "mango@telecom.favorite.service") return favoritesChatIcon
        if (ticketIdFromAccount(account) != null) return supportTicketsIcon
        cache[account]?.let {
            return it
        }
        // At 100 cached icons, a new account gets defaultIcon without being cached or bound.
        if (cache.size >= COUNT_LIMIT) {
            return defaultIcon
        }
        // bitmaps.get binds the account if the bitmap layer has not cached it yet, so its later
        // updates reach internalListener.
        val icon = IconCompat.createWithBitmap(bitmaps.get(account, name, avatarUri, type, avatarSize))
        cache[account] = icon
        return icon
    }

    // Return null if not readily available
    fun getCached(account: String): IconCompat? {
        // Fixed accounts resolve to prebuilt icons; any other account is returned only if already
        // cached, and no binding is made.
        if (account.isEmpty()) return defaultIcon
        if (account == myAccount) return myIcon
        if (account == "mango@telecom.service") return serviceChatIcon
        if (account == "mango@telecom.favorite.service") return favoritesChatIcon
        if (ticketIdFromAccount(account) != null) return supportTicketsIcon
        return cache[account]
    }

    fun getCachedBitmap(account: String, type: AvatarType, name: FullName): Bitmap {
        // Delegates to the bitmap layer, which falls back to a default bitmap instead of null.
        return bitmaps.getCached(account, type, name)
    }

    fun clear() {
        // Unbinds and empties the bitmap layer before dropping the icons.
        bitmaps.clear()
        cache.clear()
    }
}
