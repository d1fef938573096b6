/*
 * Image view that paints a generated letter avatar while it has no drawable, with its scale type
 * fixed to center crop. configureDefaultAvatar builds a MaterialAvatarDrawable and requests a
 * redraw, and onDraw falls back to that avatar only when no image is set.
 */
package ellevio.ui.avatar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.ImageView

import ellevio.ui.elements.BezelImageView

class BezelMaterialAvatarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : BezelImageView(context, attrs, defStyleAttr) {
    private var defaultAvatar: MaterialAvatarDrawable? = null
    
    init {
        super.setScaleType(SCALE_TYPE)
    }

    @JvmOverloads
    fun configureDefaultAvatar(text: String?,
                               fillColor: Int,
                               textColor: Int = MaterialAvatar.DEFAULT_LETTER_COLOR,
                               font: Typeface = MaterialAvatar.DEFAULT_LETTER_FONT,
                               fontSize: Float = MaterialAvatar.DEFAULT_LETTER_SIZE) {
        // Rebuilding and redrawing are skipped when every setting matches the current avatar. On
        // the first call defaultAvatar is null, the fill color comparison fails and the avatar is
        // built.
        defaultAvatar
                .takeIf {
                    it?.text == text
                            && it?.fillColor == fillColor
                            && it?.textColor == textColor
                            && it?.font == font
                            && it?.fontSize == fontSize
                }
                ?.let {
                    return
                }
        
        // The icon is null, so this drawable always draws text.
        defaultAvatar = MaterialAvatarDrawable(text, null, fillColor, textColor, font, fontSize)
        
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (drawable != null) {
            super.onDraw(canvas)
            
            return
        }
        
        defaultAvatar?.apply {
            // The bounds are set from the view's width and height on every draw, so the avatar
            // follows the current size of the view.
            setBounds(0, 0, width, height)
            draw(canvas)
        }
    }

    companion object {
        private val SCALE_TYPE = ImageView.ScaleType.CENTER_CROP
    }
}
