/*
 * Concrete FullTypeReference so Injekt can resolve the MessageSearch type.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.messenger.MessageSearch
import uy.kohesive.injekt.api.FullTypeReference

class ChatFragmentMessageSearchRef : FullTypeReference<MessageSearch>()
