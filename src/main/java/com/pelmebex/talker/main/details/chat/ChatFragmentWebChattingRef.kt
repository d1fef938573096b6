/*
 * Concrete FullTypeReference so Injekt can resolve the WebChatting type.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.messenger.WebChatting
import uy.kohesive.injekt.api.FullTypeReference

class ChatFragmentWebChattingRef : FullTypeReference<WebChatting>()
