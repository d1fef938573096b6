package com.pelmebex.talker.main.details.chat

import ellevio.messenger.WebChatting
import uy.kohesive.injekt.api.FullTypeReference

/**
 * Subclass that captures WebChatting as a type token for Injekt lookups.
 */
class WebChattingTypeRef : FullTypeReference<WebChatting>()
