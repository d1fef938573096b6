/*
 * Captures the VideoCallManager type so Injekt can resolve it.
 */
package com.pelmebex.talker

import com.pelmebex.talker.main.details.call.VideoCallManager
import uy.kohesive.injekt.api.FullTypeReference

class CallServiceVideoCallManagerType : FullTypeReference<VideoCallManager>()
