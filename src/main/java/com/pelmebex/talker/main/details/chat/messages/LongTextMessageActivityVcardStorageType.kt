/*
 * Captures the generic VcardStorage type as a full type reference for Injekt lookups.
 */
package com.pelmebex.talker.main.details.chat.messages

import ellevio.messenger.VcardStorage
import uy.kohesive.injekt.api.FullTypeReference

class LongTextMessageActivityVcardStorageType : FullTypeReference<VcardStorage>()
