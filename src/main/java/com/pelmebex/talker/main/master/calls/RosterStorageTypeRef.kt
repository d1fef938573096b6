/*
 * Subclassing FullTypeReference captures RosterStorage as a full Injekt type key.
 */
package com.pelmebex.talker.main.master.calls

import ellevio.messenger.RosterStorage
import uy.kohesive.injekt.api.FullTypeReference

class RosterStorageTypeRef :
    FullTypeReference<RosterStorage>()
