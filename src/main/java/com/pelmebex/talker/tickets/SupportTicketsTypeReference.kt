/*
 * Captures the full generic type of SupportTickets for Injekt lookups.
 */
package com.pelmebex.talker.tickets

import ellevio.api.tickets.SupportTickets
import uy.kohesive.injekt.api.FullTypeReference

class SupportTicketsTypeReference : FullTypeReference<SupportTickets>()
