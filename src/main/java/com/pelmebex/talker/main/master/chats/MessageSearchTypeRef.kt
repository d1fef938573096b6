/*
 * Injekt type reference that carries the full generic type MessageSearch.
 */
package com.pelmebex.talker.main.master.chats

import ellevio.messenger.MessageSearch

import uy.kohesive.injekt.api.FullTypeReference

internal class MessageSearchTypeRef : FullTypeReference<MessageSearch>()
