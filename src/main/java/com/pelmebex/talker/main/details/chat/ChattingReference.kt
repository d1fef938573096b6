/*
 * Injekt type token carrying the full generic type of Chatting for lookups.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.messenger.Chatting

import uy.kohesive.injekt.api.FullTypeReference

class ChattingReference : FullTypeReference<Chatting>()
