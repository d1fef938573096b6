package ellevio.push

import ellevio.mango.vkcalls.VideoCalls

import uy.kohesive.injekt.api.FullTypeReference

/**
 * A FullTypeReference that gives detailed type information for generics added to avoid
 * type erasure at runtime.
 */
class PushServiceVideoCallsRef internal constructor() :
    FullTypeReference<VideoCalls>()
