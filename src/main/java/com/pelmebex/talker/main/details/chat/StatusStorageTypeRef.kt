package com.pelmebex.talker.main.details.chat

import ellevio.messenger.StatusStorage
import uy.kohesive.injekt.api.FullTypeReference

/**
 * Subclass that captures StatusStorage as a type token for Injekt lookups.
 */
class StatusStorageTypeRef : FullTypeReference<StatusStorage>()
