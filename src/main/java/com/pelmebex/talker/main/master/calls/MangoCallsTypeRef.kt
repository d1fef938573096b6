/*
 * Subclassing FullTypeReference captures MangoCalls as a full Injekt type key.
 */
package com.pelmebex.talker.main.master.calls

import ellevio.mango.Calls.MangoCalls
import uy.kohesive.injekt.api.FullTypeReference

class MangoCallsTypeRef : FullTypeReference<MangoCalls>()
