/*
 * Captures the full generic type of ChatStorage for Injekt registration and lookup.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.messenger.ChatStorage
import uy.kohesive.injekt.api.FullTypeReference

class ChatStorageTypeRef : FullTypeReference<ChatStorage>()
