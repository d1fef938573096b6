/*
 * Injekt type reference that carries the full generic type ChatStorage.
 */
package com.pelmebex.talker.main.master.chats

import ellevio.messenger.ChatStorage

import uy.kohesive.injekt.api.FullTypeReference

internal class ChatStorageTypeRef : FullTypeReference<ChatStorage>()
