/*
 * An option row on the generic layout with its title hidden, padded divider and fixed background
 * colour. setVerticalPadding moves the text block's margins to reach a requested padding.
 */
package ellevio.ui.dsl

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import com.pelmebex.talker.R
import ellevio.ui.helpers.backgroundColor
import ellevio.ui.helpers.opaque

class TextOption @JvmOverloads constructor(
	context: Context,
	attrs: AttributeSet? = null,
	defStyleAttr: Int = 0
): BaseOption(context, attrs, defStyleAttr)
{
	override fun getLayoutId() = R.layout.view_material_option_generic

	fun setVerticalPadding(top: Int, bottom: Int) {
		val textBlock = findViewById<View>(R.id.text_block)
		((textBlock.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
			// The summary's own top margin counts toward the padding only when the title is hidden
			// and the summary shown. For example, top 16 with a summary top margin of 4 gives a
			// block margin of 12.
			val margin = if (titleView.visibility == View.VISIBLE || summaryView.visibility != View.VISIBLE)
				0
				else
			((summaryView.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0)
			topMargin = top - margin
			textBlock.layoutParams = this
		})
		((textBlock.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
			val margin = if (titleView.visibility != View.VISIBLE || summaryView.visibility == View.VISIBLE)
				0
				else
				(summaryView.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0
			bottomMargin = bottom - margin
			textBlock.layoutParams = this
		})
	}

	init {
		dividerHasPadding = true
		init(attrs)
		backgroundColor = 0xeeeeee.opaque
		titleView.visibility = GONE
	}
}
