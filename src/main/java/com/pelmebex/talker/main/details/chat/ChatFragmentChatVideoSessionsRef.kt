/*
 * Concrete FullTypeReference so Injekt can resolve the ChatVideoSessions type.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.mango.vkcalls.ChatVideoSessions
import uy.kohesive.injekt.api.FullTypeReference

class ChatFragmentChatVideoSessionsRef : FullTypeReference<ChatVideoSessions>()
