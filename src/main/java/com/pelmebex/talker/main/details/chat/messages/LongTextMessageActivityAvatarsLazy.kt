/*
 * Fetches the Avatars instance from Injekt on each call, keyed by its full type reference.
 */
package com.pelmebex.talker.main.details.chat.messages

import ellevio.messenger.Avatars
import uy.kohesive.injekt.Injekt

object LongTextMessageActivityAvatarsLazy : () -> Avatars {
    override fun invoke(): Avatars = Injekt.getInstance(LongTextMessageActivityAvatarsType().type)
}
