package ellevio.push

import ellevio.messenger.Session

import uy.kohesive.injekt.api.FullTypeReference

/**
 * A FullTypeReference that gives detailed type information for generics added to avoid
 * type erasure at runtime.
 */
class PushServiceHandleMessageSessionRef internal constructor() :
    FullTypeReference<Session>()
