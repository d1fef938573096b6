/*
 * A clickable option row on the generic layout that keeps its value in BaseOption's summary.
 * Clicks pass through setOnClickOnceListener to onClicked.
 */
package ellevio.ui.dsl

import android.content.Context
import android.util.AttributeSet
import com.pelmebex.talker.R
import ellevio.utils.setOnClickOnceListener

@Suppress("MemberVisibilityCanBePrivate")
class ValueOption @JvmOverloads constructor(
	context: Context,
	attrs: AttributeSet? = null,
	defStyleAttr: Int = 0
): BaseOption(context, attrs, defStyleAttr)
{
	override fun getLayoutId() = R.layout.view_material_option_generic

	init {
		init(attrs)
		setOnClickOnceListener { _ -> onClicked?.invoke(this) }
	}

	var onClicked: ((ValueOption)->Unit)? = null

	fun onClicked(handler: (ValueOption)->Unit): ValueOption {
		onClicked = handler
		return this
	}

	/**
	 * This property's JVM setter is already named setValue, so the function below needs another
	 * JVM name to avoid a signature clash.
	 */
	var value: CharSequence?
		get() = summary
		set(value) { summary = value }

	/** The setter's form that some callers use. */
	@JvmName("applyValue")
	fun setValue(value: CharSequence?) {
		this.value = value
	}
}
