/*
 * Captures the full generic type of Chatting for Injekt registration and lookup.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.messenger.Chatting
import uy.kohesive.injekt.api.FullTypeReference

class ChattingTypeRef : FullTypeReference<Chatting>()
