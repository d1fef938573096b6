/*
 * Clips the frame and its children to a rounded rectangle the size of the view, with the radius in
 * pixels taken from cornerRadius. The outline provider reads the current radius each time it is
 * asked, so the setter only has to call invalidateOutline.
 */
package ellevio.ui.elements

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import com.pelmebex.talker.R

/**
 * A frame that clips its children to rounded corners (attribute cornerRadius).
 */
class RoundedFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    var cornerRadius: Int = 0
        set(value) {
            field = value
            invalidateOutline()
        }

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.RoundedFrameLayout, defStyleAttr, 0)
        cornerRadius = a.getDimensionPixelSize(R.styleable.RoundedFrameLayout_cornerRadius, 0)
        a.recycle()
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, cornerRadius.toFloat())
            }
        }
        // Without this the outline would shape only the shadow, and the children would still draw
        // square corners.
        clipToOutline = true
    }
}
