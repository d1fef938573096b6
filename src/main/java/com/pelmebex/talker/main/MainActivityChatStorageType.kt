/*
 * Injekt type reference that keeps the full ChatStorage type for registration and lookup.
 */
package com.pelmebex.talker.main

import ellevio.messenger.ChatStorage

import uy.kohesive.injekt.api.FullTypeReference

class MainActivityChatStorageType : FullTypeReference<ChatStorage>()
