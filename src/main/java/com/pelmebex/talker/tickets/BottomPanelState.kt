package com.pelmebex.talker.tickets

/**
 * The states of the ticket chat's bottom panel (SupportTicketChatFragment.configureBottomPanel).
 */
internal enum class BottomPanelState {None, Inactive, Input}
