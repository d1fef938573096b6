/*
 * Concrete FullTypeReference so Injekt can resolve the MangoCalls type.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.mango.Calls.MangoCalls
import uy.kohesive.injekt.api.FullTypeReference

class ChatFragmentMangoCallsRef : FullTypeReference<MangoCalls>()
