/*
 * Builds round bitmaps for notification large icons, sized to the smaller of the platform's
 * notification large-icon width and height. get serves the empty, self and two fixed service
 * accounts from prebuilt defaults. For other accounts it seeds a per-account cache with a
 * generated default and binds the account in avatarStorage, whose callbacks later replace the
 * entry through put and report it to the listener. cache and binds are guarded by the lock on
 * cache, and clear unbinds every recorded binding before emptying the cache.
 */
package ellevio.ui.avatar

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.pelmebex.talker.App
import com.pelmebex.talker.R
import ellevio.api.myAccount
import ellevio.api.tickets.ticketIdFromAccount
import ellevio.messenger.AvatarSize
import ellevio.messenger.AvatarType
import ellevio.messenger.Avatars
import ellevio.messenger.FullName
import ellevio.singletons.Log

class NotificationAvatarBitmaps(
    private val context: Context,
    private val avatarStorage: Avatars,
    private val listener: Listener
) {
    companion object {
        private const val TAG = "NotificationAvatarBitmaps"

        // Upper bound on the number of cached avatars
        private const val COUNT_LIMIT = 100
    }

    fun interface Listener {
        fun onUpdate(account: String, bitmap: Bitmap)
    }

    /**
     * Receives put's updates. get swaps it to internalListener while it seeds and binds an
     * account, and restores listener afterwards, so the outer listener does not hear updates made
     * during that locked call.
     */
    private var updateListener = listener

    /**
     * Only logs, so the default stored by get and any bind callback run inside
     * bindAvatarWithListener do not reach the outer listener.
     */
    private val internalListener = Listener { account, _ ->
        Log.i(TAG, "update for $account ignored by internalListener")
    }

    /**
     * Draws bitmap center-cropped into a circle on a new square canvas, over an optional filled
     * circle of backgroundColor. A null bitmap yields just the background circle, or a fully
     * transparent square when there is no color.
     */
    private fun roundBitmap(bitmap: Bitmap?, backgroundColor: Int? = null): Bitmap {
        val sz = minOf(
            context.resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
            context.resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_height)
        )
        val roundedBitmap = Bitmap.createBitmap(sz, sz, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(roundedBitmap)
        val roundSize = 0.5f * minOf(canvas.height, canvas.width)
        if (backgroundColor != null) {
            canvas.drawCircle(roundSize, roundSize, roundSize, Paint().apply {
                style = Paint.Style.FILL
                color = backgroundColor
                isAntiAlias = true
            })
        }
        if (bitmap == null) {
            return roundedBitmap
        }
        val matrix = Matrix()
        val scale: Float
        val dx: Float
        val dy: Float
        if (bitmap.width > 0 && bitmap.height > 0) {
            // Compares aspect ratios by cross-multiplying. A source relatively wider than the
            // canvas is scaled to the canvas height and centered horizontally; otherwise it is
            // scaled to the width and centered vertically. For a 64 px canvas and a 200x100
            // bitmap, 12800 > 6400, so scale is 0.64 and dx is 0.5*(64-128) = -32, cropping 32 px
            // off each side.
            if (bitmap.width * canvas.height > canvas.width * bitmap.height) {
                scale = canvas.height.toFloat() / bitmap.height.toFloat()
                dy = 0f
                dx = 0.5f * (canvas.width - bitmap.width * scale)
            } else {
                scale = canvas.width.toFloat() / bitmap.width.toFloat()
                dx = 0f
                dy = 0.5f * (canvas.height - bitmap.height * scale)
            }
        } else {
            // A zero-sized bitmap is left unscaled and untranslated.
            scale = 1f
            dx = 0f
            dy = 0f
        }
        matrix.setScale(scale, scale)
        // Both offsets get an extra half pixel before the shader maps the bitmap.
        matrix.postTranslate(dx + 0.5f, dy + 0.5f)
        canvas.drawCircle(roundSize, roundSize, roundSize, Paint().apply {
            shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
                setLocalMatrix(matrix)
            }
            isAntiAlias = true
        })
        return roundedBitmap
    }

    /**
     * Renders drawable stretched over a new square of the same notification icon size; a null
     * drawable leaves the square transparent.
     */
    private fun drawableToBitmap(drawable: Drawable?): Bitmap {
        val sz = minOf(
            context.resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
            context.resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_height)
        )
        val bitmap = Bitmap.createBitmap(sz, sz, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable?.setBounds(0, 0, canvas.width, canvas.height)
        drawable?.draw(canvas)
        return bitmap
    }

    /**
     * The default avatar is rounded here, while the self, service and favorites avatars below are
     * decoded as they are, without rounding.
     */
    val defaultAvatar = roundBitmap(BitmapFactory.decodeResource(context.resources, R.drawable.empty_avatar_128))
    val myAvatar = BitmapFactory.decodeResource(context.resources, R.drawable.chat_avatar_default)
    val serviceChatAvatar = BitmapFactory.decodeResource(context.resources, R.drawable.notification_logo)
    val favoritesChatAvatar = BitmapFactory.decodeResource(
        context.resources, R.drawable.favorites_default_avatar
    )
    /**
     * The tickets avatar takes its circle color from a fixed key, so every ticket account shares
     * this one bitmap.
     */
    val supportTicketsAvatar = roundBitmap(
        drawableToBitmap(ContextCompat.getDrawable(App.instance, R.drawable.default_tickets_avatar)),
        MaterialAvatar.colorForAccount("support-tickets@")
    )

    /**
     * Picks a fallback without touching cache. The empty, self, two fixed service and ticket
     * accounts get the shared bitmaps; any other account gets a drawable chosen by type, rendered
     * in colorForAccount's color.
     */
    private fun getDefault(account: String, type: AvatarType, name: FullName): Bitmap {
        val color = MaterialAvatar.colorForAccount(account)
        fun lettersAvatar(): Bitmap? {
            val letters = MaterialAvatar.lettersForName(name)
            return if (letters.isEmpty()) {
                null
            } else {
                drawableToBitmap(MaterialAvatarDrawable(letters, null, color))
            }
        }
        return if (account.isEmpty()) {
            defaultAvatar
        } else if (account == myAccount) {
            myAvatar
        } else if (account == "mango@telecom.service") {
            serviceChatAvatar
        } else if (account == "mango@telecom.favorite.service") {
            favoritesChatAvatar
        } else if (ticketIdFromAccount(account) != null) {
            supportTicketsAvatar
        } else {
            val bitmap: Bitmap? = when (type) {
                // Web chat avatars use colorForAnonymAccount instead of the account color.
                AvatarType.WEBCHAT -> drawableToBitmap(MaterialAvatarDrawable(
                    null,
                    ContextCompat.getDrawable(App.instance, R.drawable.chat_avatar_transparent),
                    MaterialAvatar.colorForAnonymAccount(account)
                ))
                AvatarType.ROOM -> drawableToBitmap(MaterialAvatarDrawable(
                    null,
                    ContextCompat.getDrawable(App.instance, R.drawable.conference_default_avatar),
                    color
                ))
                AvatarType.VKS -> drawableToBitmap(MaterialAvatarDrawable(
                    null,
                    ContextCompat.getDrawable(App.instance, R.drawable.create_chat_default_avatar_grey),
                    color
                ))
                AvatarType.GROUP -> drawableToBitmap(MaterialAvatarDrawable(
                    null,
                    ContextCompat.getDrawable(App.instance, R.drawable.create_chat_default_avatar),
                    color
                ))
                AvatarType.CHANNEL -> drawableToBitmap(MaterialAvatarDrawable(
                    null,
                    ContextCompat.getDrawable(App.instance, R.drawable.default_avatar_channels),
                    color
                ))
                // A contact whose name yields no letters gets null here and falls through to
                // defaultAvatar.
                AvatarType.CONTACT -> lettersAvatar()
                AvatarType.DELETED -> drawableToBitmap(MaterialAvatarDrawable(
                    null,
                    ContextCompat.getDrawable(App.instance, R.drawable.chat_avatar_default),
                    color
                ))
            }
            bitmap ?: defaultAvatar
        }
    }

    /**
     * Maps each account to its current round bitmap; every method that reads or writes it does so
     * inside synchronized(cache).
     */
    private val cache = mutableMapOf<String, Bitmap>()
    /**
     * Ids returned by bindAvatarWithListener, kept so clear can unbind them; also only touched
     * under the cache lock.
     */
    private val binds = mutableSetOf<Long>()

    /**
     * Called by get to seed a default and by the bind callbacks. A null bitmap stores getDefault's
     * result; a non-null one is rounded first. Rendering runs outside the lock, while storing and
     * notifying happen together under it.
     */
    private fun put(account: String, type: AvatarType, name: FullName, bitmap: Bitmap?) {
        val roundedBitmap = if (bitmap == null) getDefault(account, type, name) else roundBitmap(bitmap)
        synchronized (cache) {
            cache[account] = roundedBitmap
            updateListener.onUpdate(account, roundedBitmap)
        }
    }

    /**
     * The empty, self and two fixed service accounts are answered by getDefault without caching or
     * binding.
     */
    fun get(account: String, name: FullName, avatarUri: String?, type: AvatarType, avatarSize: AvatarSize): Bitmap {
        if (account.isEmpty() ||
            account == myAccount ||
            account == "mango@telecom.service" ||
            account == "mango@telecom.favorite.service"
        ) {
            return getDefault(account, type, name)
        }
        synchronized (cache) {
            cache[account]?.let {
                return it
            }
            // Once 100 accounts are cached, a new account gets a default that is neither cached
            // nor bound.
            if (cache.size >= COUNT_LIMIT) {
                return getDefault(account, type, name)
            }
            // Seeds the entry with a default before binding, so the lookup below always finds
            // something. The finally restores the outer listener even if binding throws.
            try {
                updateListener = internalListener
                put(account, type, name, null)
                val bind = avatarStorage.bindAvatarWithListener(
                    account,
                    type,
                    avatarSize,
                    { accnt, bitmap ->
                        put(accnt, type, name, bitmap)
                    },
                    { accnt ->
                        put(accnt, type, name, null)
                    },
                    avatarUri ?: "",
                    name
                )
                binds.add(bind)
            } finally {
                updateListener = listener
            }
            // If a bind callback ran during the call, the entry already holds its bitmap;
            // otherwise it is the seeded default.
            return cache[account] ?: getDefault(account, type, name)
        }
    }

    /**
     * Reads the cache without binding. An uncached account gets getDefault's bitmap, which is not
     * stored.
     */
    fun getCached(account: String, type: AvatarType, name: FullName): Bitmap {
        synchronized (cache) {
            return cache[account] ?: getDefault(account, type, name)
        }
    }

    /**
     * Each id is removed from binds before unbindAvatar is called, and then all cached bitmaps are
     * dropped, all under the cache lock.
     */
    fun clear() {
        synchronized (cache) {
            while (binds.isNotEmpty()) {
                val bindId = binds.last()
                binds.remove(bindId)
                avatarStorage.unbindAvatar(bindId)
            }
            cache.clear()
        }
    }
}
