/*
 * Captures the full generic type of MessageSearch for Injekt registration and lookup.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.messenger.MessageSearch
import uy.kohesive.injekt.api.FullTypeReference

class MessageSearchTypeRef : FullTypeReference<MessageSearch>()
