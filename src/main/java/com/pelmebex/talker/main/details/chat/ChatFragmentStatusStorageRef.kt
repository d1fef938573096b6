/*
 * Concrete FullTypeReference so Injekt can resolve the StatusStorage type.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.messenger.StatusStorage
import uy.kohesive.injekt.api.FullTypeReference

class ChatFragmentStatusStorageRef : FullTypeReference<StatusStorage>()
