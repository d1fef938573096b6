/*
 * Draws the view's image clipped to a mask. The mask is painted into an offscreen layer, then the
 * image is drawn in a second layer composited with SRC_IN, so only pixels under the mask remain.
 * Finally the border drawable, if any, is drawn unmasked on top. Both drawables are read from
 * styled attributes once in init.
 */
package ellevio.ui.elements

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.pelmebex.talker.R

/**
 * An image view that shows its image through a mask (attribute maskDrawable, an oval when unset)
 * and draws an optional border drawable over it (attribute borderDrawable).
 */
open class BezelImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    AppCompatImageView(context, attrs, defStyleAttr) {

    private val maskDrawable: Drawable
    private val borderDrawable: Drawable?
    private val imagePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN) }

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.BezelImageView, defStyleAttr, 0)
        maskDrawable = a.getDrawable(R.styleable.BezelImageView_maskDrawable) ?: ShapeDrawable(OvalShape())
        borderDrawable = a.getDrawable(R.styleable.BezelImageView_borderDrawable)
        // The typed array must be recycled once both drawables have been read.
        a.recycle()
    }

    override fun onDraw(canvas: Canvas) {
        // Nothing is drawn until the view has a non-zero size.
        if (width == 0 || height == 0) return
        maskDrawable.setBounds(0, 0, width, height)
        val layer = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
        maskDrawable.draw(canvas)
        // This layer's paint uses SRC_IN, so on restore the image keeps only the pixels the mask
        // covers. Restoring to the first layer's count pops both layers.
        canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), imagePaint)
        super.onDraw(canvas)
        canvas.restoreToCount(layer)
        borderDrawable?.let {
            it.setBounds(0, 0, width, height)
            it.draw(canvas)
        }
    }
}
