/*
 * Subclassing FullTypeReference keeps the Profile type argument at runtime for Injekt lookups.
 */
package com.pelmebex.talker.main.master.calls

import ellevio.messenger.Profile
import uy.kohesive.injekt.api.FullTypeReference

class ProfileTypeReference : FullTypeReference<Profile>()
