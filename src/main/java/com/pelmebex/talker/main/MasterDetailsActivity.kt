/*
 * Contract for an activity with a main toolbar and a details toolbar, where the details pane can
 * be closed.
 */
package com.pelmebex.talker.main

import ellevio.ui.elements.Toolbar

interface MasterDetailsActivity {
    var detailsToolbarVisible: Boolean

    val detailsToolbar: Toolbar

    val mainToolbar: Toolbar

    fun closeDetails()
}
