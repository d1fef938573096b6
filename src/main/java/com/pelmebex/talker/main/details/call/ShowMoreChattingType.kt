/*
 * Injekt type reference that captures Chatting as a full generic type.
 */
package com.pelmebex.talker.main.details.call

import ellevio.messenger.Chatting
import uy.kohesive.injekt.api.FullTypeReference

object ShowMoreChattingType : FullTypeReference<Chatting>()
