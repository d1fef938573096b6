/*
 * Captures the generic Avatars type as a full type reference for Injekt lookups.
 */
package com.pelmebex.talker.main.details.chat.messages

import ellevio.messenger.Avatars
import uy.kohesive.injekt.api.FullTypeReference

class LongTextMessageActivityAvatarsType : FullTypeReference<Avatars>()
