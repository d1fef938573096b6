/*
 * Another ChatStorage type reference, carrying the same type as ChatFragmentChatStorageRef.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.messenger.ChatStorage
import uy.kohesive.injekt.api.FullTypeReference

class ChatFragmentOnCreateChatStorageRef : FullTypeReference<ChatStorage>()
