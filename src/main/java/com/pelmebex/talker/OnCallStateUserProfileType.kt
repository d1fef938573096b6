package com.pelmebex.talker

import ellevio.messenger.UserProfile
import uy.kohesive.injekt.api.FullTypeReference

/**
 * Subclassing captures the generic UserProfile type so Injekt can resolve it.
 */
class OnCallStateUserProfileType : FullTypeReference<UserProfile>()
