/*
 * Type key for Profile that Injekt can read its full generic type from.
 */
package com.pelmebex.talker

import ellevio.messenger.Profile
import uy.kohesive.injekt.api.FullTypeReference

class CallServiceProfileType : FullTypeReference<Profile>()
