/*
 * Declares the contract for sheet items that handle an integer action code sent from a
 * FragmentWithResult.
 */
package com.pelmebex.talker.settings.details

import ellevio.utils.FragmentWithResult

interface ActionCardSheetItem {
    fun onItemAction(fragment: FragmentWithResult, action: Int)
}
