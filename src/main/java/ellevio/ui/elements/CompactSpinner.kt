/*
 * A spinner that, when its parent allows at most a given width, shrinks to fit just the selected
 * item. onMeasure lets the base class measure first. compactMeasureContentWidth then measures the
 * selected item's view and adds a small gap and the background's horizontal padding, and the
 * parent's limit caps the result. init sets the drop-down arrow drawable as the background, and
 * its padding reserves room for the arrow.
 */
package ellevio.ui.elements

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.SpinnerAdapter
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.content.ContextCompat
import com.pelmebex.talker.R
import kotlin.math.max
import kotlin.math.min

/**
 * To create compact spinner, use in style spinnerStyle snippet:
 * <item name="android:dropDownWidth">wrap_content</item>
 * <item name="android:dropDownSelector">@null</item>
 * <item name="android:background">@null</item>
 */
class CompactSpinner @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.spinnerStyle
) : AppCompatSpinner(context, attrs, defStyleAttr) {

    /**
     * Reused for the background padding on each measure pass.
     */
    private val tempRect: Rect = Rect()

    init {
        background = ContextCompat.getDrawable(context, R.drawable.common_icon_arrow_drop_down)
    }

    protected override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        // Only AT_MOST triggers shrinking; EXACTLY and UNSPECIFIED keep the base width, signalled
        // by -1.
        val compactSpinnerWidth =
            if (widthMode == MeasureSpec.AT_MOST)
                compactMeasureContentWidth(adapter, background)
            else
                -1

        // Keeps the height from the base measure; for example, a content width of 116 under
        // AT_MOST 300 gives 116.
        if (compactSpinnerWidth >= 0) {
            setMeasuredDimension(
                min(
                    compactSpinnerWidth,
                    MeasureSpec.getSize(widthMeasureSpec)
                ), measuredHeight
            )
        }
    }

    private fun compactMeasureContentWidth(adapter: SpinnerAdapter?, background: Drawable?): Int {
        if (adapter == null)
            // With no adapter the result is 0, with no padding added, so under AT_MOST the spinner
            // measures to zero width.
            return 0

        var width = 0

        // Measure the selected item
        val widthMeasureSpec = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.UNSPECIFIED)
        val heightMeasureSpec = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.UNSPECIFIED)
        val position = selectedItemPosition

        // A negative position (nothing selected) or one past count skips the item, leaving only
        // the background padding.
        if (position >= 0 && position < adapter.count) {
            // A new view is made on every measure, since no convertView is passed.
            val view = adapter.getView(position, null, this )
            // Wrap_content params let an item that has none report its natural width.
            if (view.getLayoutParams() == null) {
                view.setLayoutParams(
                    ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                )
            }

            view.measure(widthMeasureSpec, heightMeasureSpec)
            width = max(0, view.getMeasuredWidth())

            // Adds 6 dp after the item, which is 12 px at density 2.
            width += TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 6f, getResources().getDisplayMetrics()
            ).toInt()
        }

        // Add background padding to measured width
        if (background != null) {
            background.getPadding(tempRect)
            // For example, an 80 px item, a 12 px gap and padding of 0 + 24 give 116.
            width += tempRect.left + tempRect.right
        }

        return width
    }
}
