/*
 * Captures the full generic type of Avatars for Injekt registration and lookup.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.messenger.Avatars
import uy.kohesive.injekt.api.FullTypeReference

class AvatarsTypeRef : FullTypeReference<Avatars>()
