/*
 * An option row on the thin hint layout whose clicks, passed through setOnClickOnceListener, go to
 * the onClicked handler.
 */
package ellevio.ui.dsl

import android.content.Context
import android.util.AttributeSet
import com.pelmebex.talker.R
import ellevio.utils.setOnClickOnceListener

class ThinHintOption @JvmOverloads constructor(
	context: Context,
	attrs: AttributeSet? = null,
	defStyleAttr: Int = 0
): BaseOption(context, attrs, defStyleAttr)
{
	init {
		dividerHasPadding = true
		init(attrs)
		// The lambda reads onClicked at click time, so a handler set after construction is used.
		setOnClickOnceListener { _ -> onClicked?.invoke(this) }
	}

	var onClicked: ((ThinHintOption)->Unit)? = null

	fun onClicked(handler: (ThinHintOption)->Unit): ThinHintOption {
		onClicked = handler
		return this
	}


	override fun getLayoutId() = R.layout.view_material_option_thin_hint
}
