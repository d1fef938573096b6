package ellevio.push

import ellevio.messenger.Profile

import uy.kohesive.injekt.api.FullTypeReference

/**
 * A FullTypeReference that gives detailed type information for generics added to avoid
 * type erasure at runtime.
 */
class PushServiceHandleMessageProfileRef internal constructor() :
    FullTypeReference<Profile>()
