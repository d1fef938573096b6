/*
 * Captures the ChatStorage type as an Injekt FullTypeReference for typed lookups.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.messenger.ChatStorage

import uy.kohesive.injekt.api.FullTypeReference

class MessagesAdapterChatStorageTypeReference : FullTypeReference<ChatStorage>()
