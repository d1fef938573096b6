/*
 * Concrete FullTypeReference so Injekt can resolve the RosterStorage type.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.messenger.RosterStorage
import uy.kohesive.injekt.api.FullTypeReference

class ChatFragmentRosterStorageRef : FullTypeReference<RosterStorage>()
