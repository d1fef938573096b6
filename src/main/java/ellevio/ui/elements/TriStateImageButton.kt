/*
 * A text view that shows one of three drawables above its text, together with a matching text
 * color. Disabled takes precedence over activated, and activated over normal. Drawables come from
 * styled attributes in the constructor or from the resource setters; colors come from attributes
 * or the color setters. Every state change calls configureDrawable, which also runs before each
 * draw through onPreDraw. onAttach and onDetach let callers react to window attachment.
 */
package ellevio.ui.elements

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.pelmebex.talker.R

class TriStateImageButton : AppCompatTextView {

    var normalDrawable: Drawable? = null
        private set
    var activatedDrawable: Drawable? = null
        private set
    var disabledDrawable: Drawable? = null
        private set

    /**
     * Unchanged values are skipped. When the constructor reads a color other than white, this
     * setter runs configureDrawable with the drawables already loaded from attributes.
     */
    var normalTextColor = Color.WHITE
        set(value) {
            if (field != value) {
                field = value
                configureDrawable()
                invalidate()
            }
        }
    var activatedTextColor = Color.WHITE
        set(value) {
            if (field != value) {
                field = value
                configureDrawable()
                invalidate()
            }
        }
    var disabledTextColor = Color.WHITE
        set(value) {
            if (field != value) {
                field = value
                configureDrawable()
                invalidate()
            }
        }

    /**
     * Selects the activated drawable and color only while enabled; when disabled it has no visible
     * effect.
     */
    var isActived = false
        set(value) {
            if (field != value) {
                field = value
                configureDrawable()
                invalidate()
            }
        }

    /**
     * -1 means nothing has been set, and assigning the same id again does nothing. The drawable is
     * wrapped and mutated so color changes don't reach other users of the same resource. If the
     * resource yields no drawable, configureDrawable returns early and the drawable already shown
     * stays.
     */
    var normalDrawableResource = -1
        set(value) {
            if (field != value) {
                field = value
                normalDrawable = ContextCompat.getDrawable(context, value)?.let {
                    DrawableCompat.wrap(it).mutate()
                }
                configureDrawable()
            }
        }
    var activedDrawableResource = -1
        set(value) {
            if (field != value) {
                field = value
                activatedDrawable = ContextCompat.getDrawable(context, value)?.let {
                    DrawableCompat.wrap(it).mutate()
                }
                configureDrawable()
            }
        }
    var disabledDrawableResource = -1
        set(value) {
            if (field != value) {
                field = value
                disabledDrawable = ContextCompat.getDrawable(context, value)?.let {
                    DrawableCompat.wrap(it).mutate()
                }
                configureDrawable()
            }
        }

    /**
     * Calls the string-resource overload of setText, and only when the id changes.
     */
    var textResource = -1
        set(value) {
            if (field != value) {
                field = value
                setText(field)
            }
        }

    var onAttach: (() -> Unit)? = null
    var onDetach: (() -> Unit)? = null

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * Reads three drawables and three colors from the TriStateImageButton styleable, and missing
     * colors default to white. The TypedArray is recycled in finally even if a read throws.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        context.obtainStyledAttributes(attrs, R.styleable.TriStateImageButton).apply {
            try {
                normalDrawable = getDrawable(R.styleable.TriStateImageButton_normal_state_image)?.let {
                    DrawableCompat.wrap(it).mutate()
                }
                activatedDrawable = getDrawable(R.styleable.TriStateImageButton_actived_state_image)?.let {
                    DrawableCompat.wrap(it).mutate()
                }
                disabledDrawable = getDrawable(R.styleable.TriStateImageButton_disabled_state_image)?.let {
                    DrawableCompat.wrap(it).mutate()
                }

                normalTextColor = getColor(R.styleable.TriStateImageButton_normal_state_textColor, Color.WHITE)
                activatedTextColor = getColor(R.styleable.TriStateImageButton_actived_state_textColor, Color.WHITE)
                disabledTextColor = getColor(R.styleable.TriStateImageButton_disabled_state_textColor, Color.WHITE)
            } finally {
                recycle()
            }
        }
    }

    /**
     * Skipping unchanged values means configureDrawable runs only on a real switch.
     */
    override fun setEnabled(enabled: Boolean) {
        if (enabled == isEnabled) {
            return
        }
        super.setEnabled(enabled)
        configureDrawable()
        invalidate()
    }

    /**
     * Rechecks before every draw, so the drawable and color follow the current state even when it
     * changed without going through these setters.
     */
    override fun onPreDraw(): Boolean {
        configureDrawable()
        return super.onPreDraw()
    }

    private fun configureDrawable() {
        if(!isEnabled) {
            setTextColor(disabledTextColor)
        } else {
            setTextColor(if(isActived) activatedTextColor else normalTextColor)
        }

        // For example, when enabled with isActived true, activatedDrawable is picked. If that
        // drawable is null, only the text color changes and the current top drawable remains.
        val d = (if(!isEnabled) disabledDrawable else if(isActived) activatedDrawable else normalDrawable) ?: return

        // Places the drawable above the text. Setting the same drawable again asks for another
        // layout, and from onPreDraw that never ends.
        if(compoundDrawables[1] !== d) super.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        onAttach?.invoke()
    }

    override fun onDetachedFromWindow() {
        // onDetach runs before super, while the view is still attached.
        onDetach?.invoke()
        super.onDetachedFromWindow()
    }
}
