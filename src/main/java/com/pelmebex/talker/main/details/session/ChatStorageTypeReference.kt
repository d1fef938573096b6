/*
 * Subclasses Injekt's FullTypeReference to keep the full ChatStorage type for injection.
 */
package com.pelmebex.talker.main.details.session

import ellevio.messenger.ChatStorage

import uy.kohesive.injekt.api.FullTypeReference

class ChatStorageTypeReference : FullTypeReference<ChatStorage>()
