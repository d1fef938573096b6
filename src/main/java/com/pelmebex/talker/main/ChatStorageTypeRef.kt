/*
 * Captures the ChatStorage type for Injekt through FullTypeReference's generic superclass.
 */
package com.pelmebex.talker.main

import ellevio.messenger.ChatStorage

import uy.kohesive.injekt.api.FullTypeReference

internal class ChatStorageTypeRef : FullTypeReference<ChatStorage>()
