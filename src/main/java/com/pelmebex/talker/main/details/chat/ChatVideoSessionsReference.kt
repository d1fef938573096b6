/*
 * Injekt type token carrying the full generic type of ChatVideoSessions for lookups.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.mango.vkcalls.ChatVideoSessions

import uy.kohesive.injekt.api.FullTypeReference

class ChatVideoSessionsReference : FullTypeReference<ChatVideoSessions>()
