/*
 * Pairs a video size with a renderer scaling type.
 */
package com.pelmebex.talker.main.details.videocalls

import org.webrtc.RendererCommon
import org.webrtc.Size

data class ParticipantViewState(val size: Size, val scale: RendererCommon.ScalingType)
