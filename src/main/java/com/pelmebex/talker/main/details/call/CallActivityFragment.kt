/*
 * Contract for call fragments that can be asked to refresh their UI state.
 */
package com.pelmebex.talker.main.details.call

interface CallActivityFragment {
    open fun updateUiState()
}
