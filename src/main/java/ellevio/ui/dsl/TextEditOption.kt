/*
 * A text entry row with an optional icon and a counter of remaining characters, inflated from a
 * view binding into this LinearLayout. XML attributes read in init set the length limit, overflow
 * and counter flags, icon and hint. Later changes to those flags or the limit rebuild the input
 * filters through updateEditFilters. Each edit refreshes the counter, then calls onChanged.
 */
package ellevio.ui.dsl

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.core.graphics.drawable.DrawableCompat
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ViewMaterialOptionTexteditBinding
import com.pelmebex.talker.main.details.chat.newchat.NoNewLineFilter
import kotlin.math.max

@Suppress("MemberVisibilityCanBePrivate")
class TextEditOption @JvmOverloads constructor(
	context: Context,
	attrs: AttributeSet? = null,
	defStyleAttr: Int = 0
): LinearLayout(context, attrs, defStyleAttr)
{
	/**
	 * Kotlin runs property initializers and init blocks in textual order, so this must stay above
	 * init, whose setters all touch these views.
	 */
	private val views = ViewMaterialOptionTexteditBinding.inflate(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater, this, true)

	var iconDrawable: Drawable?
		get() = views.icon.drawable
		set(value) {
			views.icon.apply {
				setImageDrawable(value)
				visibility = if (value != null) View.VISIBLE else View.GONE
			}
		}
	/**
	 * Unlike iconDrawable, this setter always shows the icon, even for an id of -1.
	 */
	var iconResource: Int = -1
		set(value) {
			field = value
			views.icon.apply {
				setImageResource(value)
				visibility = View.VISIBLE
			}
		}

	var hintResource: Int = -1
		set(value) {
			field = value
			views.textEdit.setHint(value)
		}

	var text: CharSequence?
		get() = views.textEdit.text
		set(value) = views.textEdit.setText(value)

	//region attributes

	var maxLength:Int = 30
		set(value) {
			field = value
			updateEditFilters()
		}
	var allowOverflow = false
		set(value) {
			field = value
			updateEditFilters()
		}
	var showCounter = false
		set(value) {
			field = value
			updateEditFilters()
		}

	//endregion

	fun setError(errorResId: Int?, focus: Boolean = false) {
		views.textEdit.run {
			error = if (errorResId != null) resources.getString(errorResId) else null
			if (focus) requestFocus()
		}
	}

	var onChanged: ((TextEditOption, CharSequence)-> Unit)? = null

	fun onChanged(handler: (TextEditOption, CharSequence)->Unit): TextEditOption {
		this.onChanged = handler
		return this
	}

	init {
		//parameters
		val array = context.obtainStyledAttributes(attrs, R.styleable.TextEditOption)
		try {
			// If the attribute is absent this yields -1, replacing the default of 30, and
			// updateEditFilters then installs no filters.
			maxLength = array.getInt(R.styleable.TextEditOption_maxLength, -1)
			allowOverflow = array.getBoolean(R.styleable.TextEditOption_allowOverflow, false)
			showCounter = array.getBoolean(R.styleable.TextEditOption_showCounter, false)
			iconDrawable = array.getDrawable(R.styleable.TextEditOption_icon)?.let { DrawableCompat.wrap(it) }
			views.textEdit.hint = array.getString(R.styleable.TextEditOption_hint)
		} finally {
			array.recycle()
		}

		views.textEdit.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {

			}

			override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {

			}

			override fun afterTextChanged(s: Editable?) {
				// Characters left, clamped at zero: a limit of 30 with 12 typed gives 18, and a
				// limit of -1 always gives 0.
				views.summary.text = max(0, maxLength - (s?.length ?: 0)).toString()
				onChanged?.invoke(this@TextEditOption, s ?: "")
			}
		})

		updateEditFilters()
		// This fires afterTextChanged once so the counter starts filled in, while onChanged is
		// still null.
		views.textEdit.setText("")
	}

	private fun updateEditFilters() {
		views.summary.apply {
			visibility = if (showCounter) View.VISIBLE else View.GONE
		}
		views.textEdit.apply {
			// The whole array is replaced, so filters added to textEdit elsewhere are dropped on
			// every call.
			if (!allowOverflow && maxLength >= 0)
				filters = arrayOf(InputFilter.LengthFilter(maxLength), NoNewLineFilter())
			else
				filters = emptyArray()
		}
	}
}
