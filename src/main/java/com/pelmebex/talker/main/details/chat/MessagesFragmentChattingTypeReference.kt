/*
 * Captures the Chatting type as an Injekt FullTypeReference for typed lookups.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.messenger.Chatting

import uy.kohesive.injekt.api.FullTypeReference

class MessagesFragmentChattingTypeReference : FullTypeReference<Chatting>()
