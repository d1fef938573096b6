/*
 * Concrete FullTypeReference so Injekt can resolve the HistoryStorage type.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.messenger.HistoryStorage
import uy.kohesive.injekt.api.FullTypeReference

class ChatFragmentHistoryStorageRef : FullTypeReference<HistoryStorage>()
