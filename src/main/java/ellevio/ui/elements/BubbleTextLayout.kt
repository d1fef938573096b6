/*
 * A chat bubble LinearLayout that, when hugging is enabled, pulls its footer up beside the last
 * line of the message or reactions text. onMeasure first lets LinearLayout measure, then checks
 * whether the last line plus the footer fits, and if so trims two thirds of the footer height and
 * may widen the bubble. It records the outcome in isHugging, which onLayout then reads to shift
 * the footer up by the same amount.
 */
package ellevio.ui.elements

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.pelmebex.talker.R
import ellevio.utils.dpToPx
import kotlin.math.min

class BubbleTextLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * The setter requests a new layout only when the value actually changes.
     */
    var enableHugging = false
        set(value) {
            if (field == value) return
            field = value
            requestLayout()
        }

    init {
        // Lets children draw into the padding area.
        clipToPadding = false
    }

    /**
     * Once a lookup finds a view it is cached, but a missing view is searched for again on every
     * access.
     */
    private var messageView: TextView? = null
        get() {
            if (field == null) {
                field = findViewById<TextView>(R.id.message_text)
            }
            return field
        }
    private var reactionsView: TextView? = null
        get() {
            if (field == null) {
                // Only direct children are searched, and either id is accepted; a match that is
                // not a TextView yields null.
                field = (0 until childCount).map { getChildAt(it) }
                        .find { it.id == R.id.reactions || it.id == R.id.chat_message_reactions } as? TextView
            }
            return field
        }
    private var footerView: View? = null
        get() {
            if (field == null) {
                field = (0 until childCount).map { getChildAt(it) }
                        .find { it.id == R.id.message_footer || it.id == R.id.chat_message_timestamp }
            }
            return field
        }
    private var isHugging = false

    private var measureRect = Rect()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        if(!enableHugging){
            isHugging = false
            return
        }
        val reactionsOffset = if (reactionsView?.visibility == VISIBLE) reactionsOffset else 0

        // Visible reactions take priority over the message text; without a text view or footer,
        // LinearLayout's measurement stands.
        val textView = (if (reactionsView?.visibility == VISIBLE) reactionsView else null) ?: messageView ?: return
        val footerView = footerView ?: return

        // Clearing the rect first makes a missing background count as zero padding.
        measureRect.setEmpty()
        background?.getPadding(measureRect)

        val maxWidth = MeasureSpec.getSize(widthMeasureSpec) - measureRect.width() - (paddingLeft + paddingRight)

        val textViewLayout = textView.layout ?: return
        val layoutWidth = measuredWidth - measureRect.width() - (paddingLeft + paddingRight)

        val textWidth = textView.measuredWidth
        val footerWidth = footerView.measuredWidth

        // maxLines is used only when positive, then capped by the real line count, so maxLines 3
        // with 5 laid-out lines measures line index 2.
        val textViewLineCount = textView.maxLines.takeIf { it > 0 } ?: textViewLayout.lineCount
        val lastLineIndex = min(textViewLineCount, textViewLayout.lineCount) - 1
        val lastLineWidth = textViewLayout.getLineWidth(lastLineIndex).toInt()

        // The footer is pulled up to overlap the last text line when there is room beside it
        val needsSpace = lastLineWidth + footerWidth + reactionsOffset
        isHugging = when {
            needsSpace < textWidth || needsSpace < layoutWidth -> true
            needsSpace < maxWidth -> {
                isHugging = true
                setMeasuredDimension(measuredWidth + footerWidth + reactionsOffset - (layoutWidth - lastLineWidth), measuredHeight - footerView.measuredHeight * 2 / 3)
                return
            }
            else -> false
        }
        // Integer division: a 30 px footer removes 20 px of height.
        if (isHugging)
            setMeasuredDimension(measuredWidth, measuredHeight - footerView.measuredHeight * 2 / 3)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        val footerView = footerView ?: return
        if(isHugging)
            // This shift must match onMeasure's height reduction so the footer overlaps the last
            // line.
            footerView.layout(footerView.left, footerView.top - footerView.measuredHeight * 2 / 3, footerView.right, footerView.bottom - footerView.measuredHeight * 2 / 3)
    }

    companion object {
        /**
         * Extra gap added to the needed width only while reactions are visible.
         */
        private val reactionsOffset = dpToPx(4)
    }
}
