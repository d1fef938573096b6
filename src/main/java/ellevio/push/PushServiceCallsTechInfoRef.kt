package ellevio.push

import ellevio.messenger.CallsTechInfo

import uy.kohesive.injekt.api.FullTypeReference

/**
 * A FullTypeReference that gives detailed type information for generics added to avoid
 * type erasure at runtime.
 */
class PushServiceCallsTechInfoRef internal constructor() :
    FullTypeReference<CallsTechInfo>()
