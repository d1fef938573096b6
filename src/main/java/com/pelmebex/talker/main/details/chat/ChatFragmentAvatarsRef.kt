/*
 * Concrete FullTypeReference so Injekt can resolve the Avatars type.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.messenger.Avatars
import uy.kohesive.injekt.api.FullTypeReference

class ChatFragmentAvatarsRef : FullTypeReference<Avatars>()
