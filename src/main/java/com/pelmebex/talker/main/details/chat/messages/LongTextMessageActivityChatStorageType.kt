/*
 * Captures the generic ChatStorage type as a full type reference for Injekt lookups.
 */
package com.pelmebex.talker.main.details.chat.messages

import ellevio.messenger.ChatStorage
import uy.kohesive.injekt.api.FullTypeReference

class LongTextMessageActivityChatStorageType : FullTypeReference<ChatStorage>()
