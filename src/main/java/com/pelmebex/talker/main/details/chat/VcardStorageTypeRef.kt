package com.pelmebex.talker.main.details.chat

import ellevio.messenger.VcardStorage
import uy.kohesive.injekt.api.FullTypeReference

/**
 * Subclass that captures VcardStorage as a type token for Injekt lookups.
 */
class VcardStorageTypeRef : FullTypeReference<VcardStorage>()
