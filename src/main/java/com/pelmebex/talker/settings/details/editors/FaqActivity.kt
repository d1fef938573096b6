/*
 * Shows one FAQ answer. The answer is chosen by the string resource id passed in the
 * "titleResource" intent extra, and that title is paired with its answer text, which is rendered
 * as HTML with tappable links. The back gesture and the toolbar home item both finish the
 * activity.
 */
package com.pelmebex.talker.settings.details.editors

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import androidx.activity.OnBackPressedCallback
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ActivityWebViewBinding
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.utils.configureBackNavigation

class FaqActivity: AppCompatActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		val binding = ActivityWebViewBinding.inflate(layoutInflater)
		setContentView(binding.root)

		adjustActivityInsets(
			StatusStyle.dark,
			binding.scrollView, binding.toolbar, binding.contentFrame
		)

		binding.toolbar.configureBackNavigation(this, object:
			OnBackPressedCallback(true) {
			override fun handleOnBackPressed() {
				finish()
			}
		})

		supportActionBar?.also {
			it.setTitle(R.string.support_faq)
		}

		// The default is not one of the four handled ids, so a launch without the extra ends in
		// the early return below.
		var titleResource = R.string.support_faq

		intent?.extras?.also {
			titleResource = it.getInt("titleResource", R.string.support_faq)
		}

		@StringRes
		var textResource: Int

		// For example, titleResource = R.string.support_faq2 selects R.string.support_faq2_text.
		// Any other id leaves textResource unassigned, which is why the else branch must return.
		when (titleResource) {
			R.string.support_faq1 -> {
				textResource = R.string.support_faq1_text
			}
			R.string.support_faq2 -> {
				textResource = R.string.support_faq2_text
			}
			R.string.support_faq3 -> {
				textResource = R.string.support_faq3_text
			}
			R.string.support_faq4 -> {
				textResource = R.string.support_faq4_text
			}
			else -> {
				// Returning here keeps the layout's own title and text, but the action bar title
				// set above stays applied.
				return
			}
		}

		binding.title.setText(titleResource)

		binding.text.also {
			// LinkMovementMethod is needed for the link spans produced by fromHtml to react to
			// taps.
			it.text = HtmlCompat.fromHtml(getString(textResource), HtmlCompat.FROM_HTML_MODE_COMPACT)
			it.movementMethod = LinkMovementMethod.getInstance()
		}

	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			android.R.id.home -> {
				finish()
			}

		}
		// Returns true for every item, not only home, so no menu item is passed on to the
		// superclass.
		return true
	}

}
