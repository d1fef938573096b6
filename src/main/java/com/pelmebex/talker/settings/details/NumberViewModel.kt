/*
 * Immutable data for a phone number row: position, number, title, label and call-menu entries.
 */
package com.pelmebex.talker.settings.details

import com.pelmebex.talker.main.master.calls.RecentCallMenu

data class NumberViewModel(
    val index: Int,
    val number: String,
    val title: String,
    val label: String,
    val menu: List<RecentCallMenu.MenuItemType>
)
