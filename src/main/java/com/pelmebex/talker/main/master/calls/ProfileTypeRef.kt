/*
 * Subclassing FullTypeReference captures Profile as a full Injekt type key.
 */
package com.pelmebex.talker.main.master.calls

import ellevio.messenger.Profile
import uy.kohesive.injekt.api.FullTypeReference

class ProfileTypeRef :
    FullTypeReference<Profile>()
