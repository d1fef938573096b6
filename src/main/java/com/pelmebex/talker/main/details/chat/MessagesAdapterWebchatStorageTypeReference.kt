/*
 * Captures the WebchatStorage type as an Injekt FullTypeReference for typed lookups.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.messenger.WebchatStorage

import uy.kohesive.injekt.api.FullTypeReference

class MessagesAdapterWebchatStorageTypeReference : FullTypeReference<WebchatStorage>()
