/*
 * Concrete FullTypeReference so Injekt can resolve the VideoCalls type.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.mango.vkcalls.VideoCalls
import uy.kohesive.injekt.api.FullTypeReference

class ChatFragmentVideoCallsRef : FullTypeReference<VideoCalls>()
