/*
 * Captures the full generic type of Profile for Injekt registration and lookup.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.messenger.Profile
import uy.kohesive.injekt.api.FullTypeReference

class ProfileTypeRef : FullTypeReference<Profile>()
