/*
 * Holds the throttled timer shared by the frame interceptor and its effects.
 */
@file:JvmName("VideoFrameEffectInterceptorKt")

package ellevio.mango.vkcalls.effects

import ellevio.utils.ThrottledMeasureNs

val measureVideoFrame = ThrottledMeasureNs(2000L)
