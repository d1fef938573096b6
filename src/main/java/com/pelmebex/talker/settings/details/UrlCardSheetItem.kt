/*
 * A card sheet row that shows a URL as its title and a label as its subtitle, and opens the URL in
 * a browser when acted on.
 */
package com.pelmebex.talker.settings.details

import ellevio.ui.adapters.CardSheet
import ellevio.ui.adapters.GenericCardSheetItem
import ellevio.utils.FragmentWithResult
import ellevio.utils.openUrlWithBrowser

class UrlCardSheetItem(
    sheet: CardSheet,
    id: Int,
    val url: String,
    label: String,
) : GenericCardSheetItem(sheet), ActionCardSheetItem {
    init {
        this.id = id
        title = url
        subtitle = label
    }

    override fun onItemAction(fragment: FragmentWithResult, action: Int) {
        // Every action value opens the link, and a blank URL or a fragment with no context does
        // nothing.
        if (url.isNotBlank()) fragment.context?.let { context -> openUrlWithBrowser(context, url) }
    }
}
