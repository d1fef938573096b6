/*
 * Fulfils Searchable by passing search open, close and query changes straight to the subclass's
 * RosterAdapter.
 */
package ellevio.ui.elements

import com.pelmebex.talker.main.master.contacts.RosterAdapter
import ellevio.ui.Searchable

abstract class SearchablePageBase(delegate: PageBase.Delegate) : PageBase(delegate), Searchable {
	abstract val adapter: RosterAdapter

	override fun onSearchOpen() {
		adapter.onSearchOpen()
	}

	override fun onSearchClose() {
		adapter.onSearchClose()
	}

	override fun onSearchQueryChange(query: String) {
		adapter.onSearchQueryChange(query)
	}
}
