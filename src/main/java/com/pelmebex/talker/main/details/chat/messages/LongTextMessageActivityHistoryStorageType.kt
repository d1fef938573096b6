/*
 * Captures the generic HistoryStorage type as a full type reference for Injekt lookups.
 */
package com.pelmebex.talker.main.details.chat.messages

import ellevio.messenger.HistoryStorage
import uy.kohesive.injekt.api.FullTypeReference

class LongTextMessageActivityHistoryStorageType : FullTypeReference<HistoryStorage>()
