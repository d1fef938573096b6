/*
 * Captures the full generic type of MangoCalls for Injekt registration and lookup.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.mango.Calls.MangoCalls
import uy.kohesive.injekt.api.FullTypeReference

class MangoCallsTypeRef : FullTypeReference<MangoCalls>()
