/*
 * Captures the Profile type as an Injekt FullTypeReference for typed lookups.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.messenger.Profile

import uy.kohesive.injekt.api.FullTypeReference

class MessagesAdapterProfileTypeReference : FullTypeReference<Profile>()
