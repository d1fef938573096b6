package ellevio.ui.elements

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.pelmebex.talker.R

/**
 * Similar to ImageButton but it holds 2 drawables and they are configured as XML attributes:
 *  - app:activeSrc and inactiveSrc for images
 *  - android:text for the text
 *  - app:disabledSrcTint blends the color with the image
 *  - app:dimWhenDisabled boolean to fade the button
 *
 * Another difference is that the image is put above the text, as the top compound drawable.
 */
class TwoStateImageButton @JvmOverloads constructor(context : Context, attrs : AttributeSet? = null, defStyleAttr : Int = 0) : AppCompatTextView(context, attrs, defStyleAttr) {

    var activeDrawable : Drawable? = null
        private set
    var inactiveDrawable : Drawable? = null
        private set

    var activeDrawableResource = -1
        set(value : Int) {

            // The setter is skipped when the id is unchanged, so assigning -1 before any other id
            // has been set does nothing.
            if(value == field) return
            field = value
            // wrap and mutate give this button its own drawable state, so the tint applied while
            // disabled does not change other users of the same resource.
            activeDrawable = ContextCompat.getDrawable(context, value)?.let { DrawableCompat.wrap(it).mutate() }
            configureDrawable()
        }

    var inactiveDrawableResource = -1
        set(value : Int) {

            if(value == field) return
            field = value
            inactiveDrawable = ContextCompat.getDrawable(context, value)?.let { DrawableCompat.wrap(it).mutate() }
            configureDrawable()
        }

    var textResource = -1
        set(value : Int) {

            if(value == field) return
            field = value
            setText(value)
        }

    /**
     * If true, it will decrease the opacity of the view while it is disabled.
     */
    var dimWhenDisabled = false
        set(value : Boolean) {

            if(field == value) return
            field = value
            configureDim()
        }

    /**
     * Selects whether the active or the inactive image is shown.
     */
    var isActive = false
        set(value : Boolean) {

            if(field == value) return
            field = value
            configureDrawable()
            this.invalidate()
        }

    /**
     * Color which will be blended with the image while the view is disabled. If you want the disabled drawable to keep their original colors, set this
     * to 0.
     */
    var disabledDrawableTint = Color.GRAY
        private set

    var onAttach : (() -> Unit)? = null

    var onDetach : (() -> Unit)? = null

    init {

        val array = context.obtainStyledAttributes(attrs, R.styleable.TwoStateImageButton)

        try {

            // activeDrawable
            activeDrawable = array.getDrawable(R.styleable.TwoStateImageButton_activeSrc)?.let { DrawableCompat.wrap(it).mutate() }

            // inactiveDrawable
            inactiveDrawable = array.getDrawable(R.styleable.TwoStateImageButton_inactiveSrc)?.let { DrawableCompat.wrap(it).mutate() }

            // disabledDrawableTint
            disabledDrawableTint = array.getColor(R.styleable.TwoStateImageButton_disabledSrcTint, Color.GRAY)

            // This must follow the drawable reads, because the setter calls configureDrawable. A
            // false value matches the default and skips the setter, so the image is first applied
            // in onPreDraw.
            isActive = array.getBoolean(R.styleable.TwoStateImageButton_isActive, false)

            dimWhenDisabled = array.getBoolean(R.styleable.TwoStateImageButton_dimWhenDisabled, false)
        }
        finally {

            array.recycle()
        }
    }

    override fun setEnabled(enabled : Boolean) {

        // Re-applying the tint, alpha and invalidation is skipped when the state is unchanged.
        if(enabled == super.isEnabled()) return
        super.setEnabled(enabled)
        configureDrawable()
        configureDim()
        invalidate()
    }

    override fun onPreDraw() : Boolean {

        // The compound drawable is re-applied before every draw, so it follows the current
        // isActive and isEnabled state even if that changed without going through a setter.
        configureDrawable()
        return super.onPreDraw()
    }

    private fun configureDrawable() {

        val drawable = when {
            // A disabled button always shows the inactive image, even when isActive is true.
            isActive && isEnabled -> activeDrawable
            else      -> inactiveDrawable
        } ?: return

        // A tint of 0 keeps the original colours. setTintList(null) clears the gray tint left from
        // an earlier disabled state.
        if(!isEnabled && disabledDrawableTint != 0) DrawableCompat.setTint(drawable, disabledDrawableTint)
        else                                        DrawableCompat.setTintList(drawable, null)
        // Setting the same drawable again asks for another layout, and from onPreDraw that never ends.
        if(compoundDrawables[1] !== drawable) setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null)
    }

    private fun configureDim() {

        // Only a disabled view is dimmed, and only when dimWhenDisabled is set; otherwise alpha is
        // restored to fully opaque.
        alpha = if(dimWhenDisabled && !isEnabled) 0.35F else 1.0F
    }

    override fun onAttachedToWindow() {

        super.onAttachedToWindow()
        onAttach?.invoke()
    }

    override fun onDetachedFromWindow() {

        // onDetach runs before super, while the view is still attached; onAttach runs after super.
        onDetach?.invoke()
        super.onDetachedFromWindow()
    }
}
