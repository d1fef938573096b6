package com.pelmebex.talker.tickets

/**
 * File-private, so no code outside this file can name these states.
 */
private enum class BottomPanelState {None, Inactive, Input}
