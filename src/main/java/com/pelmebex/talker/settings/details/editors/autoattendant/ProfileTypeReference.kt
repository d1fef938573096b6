/*
 * Injekt FullTypeReference subclass carrying the Profile type for lookups.
 */
package com.pelmebex.talker.settings.details.editors.autoattendant

import ellevio.messenger.Profile
import uy.kohesive.injekt.api.FullTypeReference

class ProfileTypeReference : FullTypeReference<Profile>() {
}
