/*
 * Injekt type reference for MangoCalls, declared with a nullable type argument.
 */
package com.pelmebex.talker.main.details.call

import ellevio.mango.Calls.MangoCalls
import uy.kohesive.injekt.api.FullTypeReference

object NullableMangoCallsType : FullTypeReference<MangoCalls?>()
