/*
 * Concrete FullTypeReference so Injekt can resolve the ChatStorage type.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.messenger.ChatStorage
import uy.kohesive.injekt.api.FullTypeReference

class ChatFragmentChatStorageRef : FullTypeReference<ChatStorage>()
