/*
 * Captures the Avatars type as an Injekt FullTypeReference for typed lookups.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.messenger.Avatars

import uy.kohesive.injekt.api.FullTypeReference

class MessagesAdapterAvatarsTypeReference : FullTypeReference<Avatars>()
