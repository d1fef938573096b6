/*
 * Concrete FullTypeReference so Injekt can resolve the Profile type.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.messenger.Profile
import uy.kohesive.injekt.api.FullTypeReference

class ChatFragmentProfileRef : FullTypeReference<Profile>()
