/*
 * Concrete FullTypeReference so Injekt can resolve the Chatting type.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.messenger.Chatting
import uy.kohesive.injekt.api.FullTypeReference

class ChatFragmentChattingRef : FullTypeReference<Chatting>()
