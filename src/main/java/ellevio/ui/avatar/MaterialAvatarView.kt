/*
 * Shows a circular image that falls back to a generated avatar when no image drawable is set, with
 * an optional status icon in the bottom-right corner. The configureDefaultAvatar variants build or
 * accept a MaterialAvatarDrawable, skip the work when nothing changed, and then invalidate. onDraw
 * draws either that avatar or the normal image, and then the overlay.
 */
package ellevio.ui.avatar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.AttributeSet

import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

import com.pelmebex.talker.R

import de.hdodenhof.circleimageview.CircleImageView

class MaterialAvatarView : CircleImageView {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Drawn by onDraw only while no image drawable is set.
     */
    private var defaultAvatar: MaterialAvatarDrawable? = null
    var statusImage: Drawable? = null
        set(value) {
            val size = resources.getDimensionPixelSize(R.dimen.roster_contacts_status_overlay_size)
            // mutate() keeps these bounds from affecting other users of the same drawable; the
            // square's side length comes from the dimension resource.
            field = value?.mutate()
            field?.setBounds(0, 0, size, size)
            invalidate()
        }
    /**
     * Reused so onDraw allocates no new Rect.
     */
    private var defaultAvatarBounds: Rect = Rect(0, 0, 0, 0)
    /**
     * Track the last icon avatar built here and its resource id, since the icon drawable cannot be
     * matched to a resource later.
     */
    private var iconAvatar: MaterialAvatarDrawable? = null
    private var iconAvatarResource: Int = 0

    @JvmOverloads
    fun configureDefaultAvatar(text: String?,
                               fillColor: Int,
                               textColor: Int = MaterialAvatar.DEFAULT_LETTER_COLOR,
                               font: Typeface = MaterialAvatar.DEFAULT_LETTER_FONT,
                               fontSize: Float = MaterialAvatar.DEFAULT_LETTER_SIZE) {
        // A null avatar never matches here, since its fillColor compares as null; the round flag
        // is not part of this check.
        if (defaultAvatar?.icon == null
                && defaultAvatar?.text == text
                && defaultAvatar?.fillColor == fillColor
                && defaultAvatar?.textColor == textColor
                && defaultAvatar?.font == font
                && defaultAvatar?.fontSize == fontSize) {
            return
        }
        defaultAvatar = MaterialAvatarDrawable(text, null,
                fillColor, textColor, font, fontSize,
                !isDisableCircularTransformation)
        invalidate()
    }

    fun configureDefaultAvatar(fillColor: Int, @DrawableRes iconResource: Int) {
        // An existing icon avatar is kept when it was built here from the same icon resource
        // and the fill color matches.
        if (defaultAvatar?.icon != null && defaultAvatar === iconAvatar
                && iconAvatarResource == iconResource && defaultAvatar?.fillColor == fillColor) {
            return
        }
        val icon = ContextCompat.getDrawable(context, iconResource)
        defaultAvatar = MaterialAvatarDrawable(null, icon,
                fillColor,
                round = !isDisableCircularTransformation)
        iconAvatar = defaultAvatar
        iconAvatarResource = iconResource
        invalidate()
    }

    fun configureDefaultAvatar(drawable: MaterialAvatarDrawable) {
        // Compared with ==, so an equal but separate drawable is not stored.
        if (defaultAvatar == drawable) {
            return
        }
        defaultAvatar = drawable
        invalidate()
    }

    fun clearDefaultAvatar() {
        defaultAvatar = null
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val avatar = defaultAvatar
        // The generated avatar fills the whole view; callers clear the image first to make it
        // visible.
        if (drawable == null && avatar != null) {
            defaultAvatarBounds.apply {
                left = 0
                top = 0
                right = width
                bottom = height
            }
            avatar.bounds = defaultAvatarBounds
            avatar.draw(canvas)
        } else {
            super.onDraw(canvas)
        }
        statusImage?.let { statusImage ->
            canvas.save()
            val statusWith = statusImage.bounds.width()
            val statusHeight = statusImage.bounds.height()
            // Move the origin so the overlay, whose bounds start at 0,0, ends at the view's
            // bottom-right corner.
            canvas.translate(measuredWidth - statusWith.toFloat(), measuredHeight - statusHeight.toFloat())
            statusImage.draw(canvas)
            canvas.restore()
        }
    }
}
