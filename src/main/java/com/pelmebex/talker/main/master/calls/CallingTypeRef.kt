/*
 * Subclassing FullTypeReference captures Calling as a full Injekt type key.
 */
package com.pelmebex.talker.main.master.calls

import ellevio.messenger.Calling
import uy.kohesive.injekt.api.FullTypeReference

class CallingTypeRef : FullTypeReference<Calling>()
