/*
 * Gives a button a GradientDrawable background with 4 dp rounded corners, filled with the
 * buttonColor attribute at inflation or with any value assigned to color later. Until color is
 * assigned, the theme's default background stays.
 */
package ellevio.ui.elements

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import com.pelmebex.talker.R

/**
 * A flat button filled with [color] (attribute buttonColor) on rounded corners.
 */
class MaterialButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = androidx.appcompat.R.attr.buttonStyle) :
    AppCompatButton(context, attrs, defStyleAttr) {

    /**
     * This is declared before color and init, so it already exists when init calls the color
     * setter. On a display density of 2.0 the radius is 8 px.
     */
    private val fill = GradientDrawable().apply { cornerRadius = 4 * resources.displayMetrics.density }

    var color: Int = 0
        set(value) {
            field = value
            fill.setColor(value)
            background = fill
        }

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.MaterialButton, defStyleAttr, 0)
        if (a.hasValue(R.styleable.MaterialButton_buttonColor)) {
            color = a.getColor(R.styleable.MaterialButton_buttonColor, 0)
        }
        a.recycle()
    }
}
