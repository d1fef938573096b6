/*
 * Provides a bar for stepping through search results. It inflates its own layout, wires the back
 * and next arrows to a Listener, and shows either a busy indicator or a status text. Each state
 * property returns early when unchanged and otherwise swaps an icon or a visibility. Clicks read
 * listener at the moment they happen, so it can be set at any time.
 */
package ellevio.ui.elements

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.pelmebex.talker.R

class SearchNavigationBar @JvmOverloads constructor(
	context: Context,
	attrs: AttributeSet? = null,
	defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
	interface Listener {
		fun onSearchBack()
		fun onSearchNext()
	}

	private val navigateBack: ImageView
	private val navigateNext: ImageView
	private val statusText: TextView
	private val busyIndicator: View
	var listener: Listener? = null

	var searchInProgress = false
		set(value) {
			if (field == value) return
			field = value
			// The busy indicator and the status text are never shown together.
			busyIndicator.visibility = if (value) View.VISIBLE else View.GONE
			statusText.visibility = if (value) View.GONE else View.VISIBLE
		}

	var searchBackEnabled = true
		set(value) {
			if (field == value) return
			field = value
			navigateBack.setImageResource(if (value) R.drawable.chevron_down_active else R.drawable.chevron_down)
			// A disabled arrow shows the inactive chevron and stops reacting to clicks.
			navigateBack.isClickable = value
		}

	var searchNextEnabled = true
		set(value) {
			if (field == value) return
			field = value
			navigateNext.setImageResource(if (value) R.drawable.chevron_up_active else R.drawable.chevron_up)
			navigateNext.isClickable = value
		}

	init {
		inflate(context, R.layout.view_search_navigation, this)
		navigateBack = findViewById(R.id.navigateBack)
		navigateNext = findViewById(R.id.navigateNext)
		statusText = findViewById(R.id.statusText)
		busyIndicator = findViewById(R.id.busyIndicator)

		navigateBack.setOnClickListener {
			listener?.onSearchBack()
		}
		navigateNext.setOnClickListener {
			listener?.onSearchNext()
		}
	}

	fun setText(text: CharSequence) {
		statusText.text = text
	}

	fun setText(resId: Int) {
		statusText.setText(resId)
	}
}
