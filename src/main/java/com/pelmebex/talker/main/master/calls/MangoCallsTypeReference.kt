/*
 * Subclassing FullTypeReference keeps the MangoCalls type argument at runtime for Injekt lookups.
 */
package com.pelmebex.talker.main.master.calls

import ellevio.mango.Calls.MangoCalls
import uy.kohesive.injekt.api.FullTypeReference

class MangoCallsTypeReference : FullTypeReference<MangoCalls>()
