/*
 * Captures the full generic type of RosterStorage for Injekt registration and lookup.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.messenger.RosterStorage
import uy.kohesive.injekt.api.FullTypeReference

class RosterStorageTypeRef : FullTypeReference<RosterStorage>()
