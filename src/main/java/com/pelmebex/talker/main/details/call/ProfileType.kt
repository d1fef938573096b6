/*
 * Injekt type reference that captures Profile as a full generic type.
 */
package com.pelmebex.talker.main.details.call

import ellevio.messenger.Profile
import uy.kohesive.injekt.api.FullTypeReference

object ProfileType : FullTypeReference<Profile>()
