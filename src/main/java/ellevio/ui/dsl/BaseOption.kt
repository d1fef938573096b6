/*
 * Draws the shared option row: an inflated layout with an icon, a title and a summary, plus a
 * bottom divider drawn by hand. Subclasses return the layout from getLayoutId and must call init
 * in their constructor; init inflates the layout, binds the three lateinit views and applies the
 * XML attributes. Any property that touches those views fails before init has run.
 */
package ellevio.ui.dsl

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.drawable.DrawableCompat
import androidx.media.R

abstract class BaseOption @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    var dividerVisible: Boolean = true
    var dividerHasPadding: Boolean = false

    /** The setter's form that some callers use. */
    @JvmName("applyDividerHasPadding")
    fun setDividerHasPadding(value: Boolean) {
        dividerHasPadding = value
    }

    /** The builder form of [dividerVisible]. */
    fun withDivider(value: Boolean) {
        dividerVisible = value
    }

    /** `+R.string.x` in a builder: the first one sets the title, the next ones the summary. */
    operator fun Int.unaryPlus() {
        // For example, +R.string.a then +R.string.b sets title a and summary b, and a third
        // +R.string.c replaces the summary. Only titleResource is checked, so a title set as text
        // does not count as the first.
        if (titleResource == 0) titleResource = this else summaryResource = this
    }

    private val dividerPaint: Paint = Paint().apply {
        style = Paint.Style.STROKE
        isAntiAlias = true
        color = DIVIDER_COLOR
    }

    abstract fun getLayoutId(): Int

    protected lateinit var iconView: ImageView
    protected lateinit var titleView: TextView
    protected lateinit var summaryView: TextView

    var iconDrawable: Drawable?
        get() = iconView.drawable
        set(value) {
            iconView.setImageDrawable(value)
            iconView.visibility = if (value != null) View.VISIBLE else View.GONE
        }
    var iconResource: Int
        get() {
            // Write-only: the getter always throws, and setting any value makes the icon visible.
            throw UnsupportedOperationException()
        }
        set(value) {
            iconView.setImageResource(value)
            iconView.visibility = View.VISIBLE
        }

    var iconDimmed: Boolean
        get() = iconView.alpha != 1.0f
        set(value) {
            iconView.alpha = if (value) 0.5f else 1.0f
        }

    var title: CharSequence?
        get() = titleView.text
        set(value) {
            titleView.text = value
        }
    var titleResource: Int = 0
        set(value) {
            field = value
            titleView.setText(value)
        }

    /** The setter's form that some callers use. */
    @JvmName("applyTitle")
    fun setTitle(value: CharSequence?) {
        title = value
    }

    var summary: CharSequence?
        get() = summaryView.text
        set(value) {
            summaryView.text = value
            // Null or blank text, such as "  ", hides the summary; requestLayout lets the row
            // remeasure after the height change.
            summaryView.visibility =
                if (value != null && !value.isBlank()) View.VISIBLE else View.GONE
            requestLayout()
        }
    /** The setter's form that some callers use. */
    @JvmName("applySummary")
    fun setSummary(value: CharSequence?) {
        summary = value
    }

    var summaryResource: Int
        get() {
            throw UnsupportedOperationException()
        }
        set(value) {
            summaryView.setText(value)
            summaryView.visibility = View.VISIBLE
            requestLayout()
        }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        iconView.setEnabled(enabled)
        titleView.setEnabled(enabled)
        summaryView.setEnabled(enabled)
        iconDimmed = !enabled
    }

    protected fun init(attrs: AttributeSet?) {
        // A LinearLayout skips onDraw by default, so without this the divider would never be
        // drawn.
        setWillNotDraw(false)
        // This calls the subclass getLayoutId while the subclass constructor is still running, so
        // that method must not rely on subclass fields.
        View.inflate(context, getLayoutId(), this)
        iconView = findViewById(R.id.icon)
        titleView = findViewById(R.id.title)
        summaryView = findViewById(com.pelmebex.talker.R.id.summary)
        val a = context.obtainStyledAttributes(attrs, com.pelmebex.talker.R.styleable.BaseOption)
        try {
            // Attribute indices within the BaseOption styleable
            iconDrawable = a.getDrawable(1)?.let { DrawableCompat.wrap(it) }
            title = a.getString(4)
            summary = a.getString(3)
            val lines = a.getInt(2, -1)
            // -1 means the attribute is absent; any other value caps both title and summary and
            // ends them with an ellipsis.
            if (lines != -1) {
                titleView.maxLines = lines
                titleView.ellipsize = TextUtils.TruncateAt.END
                summaryView.maxLines = lines
                summaryView.ellipsize = TextUtils.TruncateAt.END
            }
            dividerVisible = a.getBoolean(0, dividerVisible)
        } finally {
            a.recycle()
        }
        setBackgroundResource(com.pelmebex.talker.R.drawable.selectable_white_background)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (dividerVisible) {
            // Bottom divider, optionally starting at the text column
            val leftIndent = if (dividerHasPadding) (titleView.parent as ViewGroup).left else 0
            canvas.drawLine(
                leftIndent.toFloat(),
                (measuredHeight - 1).toFloat(),
                measuredWidth.toFloat(),
                (measuredHeight - 1).toFloat(),
                dividerPaint
            )
        }
    }

    companion object {
        /**
         * The hex literal is above the Int range, so Kotlin types it as a Long and toInt is needed
         * to give Paint a 32-bit color.
         */
        const val DIVIDER_COLOR = 0xFFE1E1E1.toInt()
    }
}
