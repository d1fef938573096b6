package com.pelmebex.talker.main.details.chat

import ellevio.messenger.WebchatStorage
import uy.kohesive.injekt.api.FullTypeReference

/**
 * Subclass that captures WebchatStorage as a type token for Injekt lookups.
 */
class WebchatStorageTypeRef : FullTypeReference<WebchatStorage>()
