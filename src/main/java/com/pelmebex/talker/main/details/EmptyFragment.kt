/*
 * Placeholder details screen that clears the toolbar title and subtitle so that no text from an
 * earlier screen remains.
 */
package com.pelmebex.talker.main.details

import com.pelmebex.talker.R
import com.pelmebex.talker.main.NavigationFragment
import com.pelmebex.talker.main.NavigationHost

class EmptyFragment : NavigationFragment() {
	override val contentLayoutId = R.layout.fragment_empty

	override fun configureToolbar(host: NavigationHost) {
		super.configureDetailsToolbar(host)
		host.detailsToolbar.run {
			title = null
			subtitle = null
		}
	}
}
