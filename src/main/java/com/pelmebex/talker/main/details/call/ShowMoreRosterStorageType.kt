/*
 * Injekt type reference that captures RosterStorage as a full generic type.
 */
package com.pelmebex.talker.main.details.call

import ellevio.messenger.RosterStorage
import uy.kohesive.injekt.api.FullTypeReference

object ShowMoreRosterStorageType : FullTypeReference<RosterStorage>()
