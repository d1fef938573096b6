/*
 * Subclassing FullTypeReference captures Chatting as a full Injekt type key.
 */
package com.pelmebex.talker.main.master.calls

import ellevio.messenger.Chatting
import uy.kohesive.injekt.api.FullTypeReference

class ChattingTypeRef : FullTypeReference<Chatting>()
