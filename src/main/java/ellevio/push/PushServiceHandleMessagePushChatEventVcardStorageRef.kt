package ellevio.push

import ellevio.messenger.VcardStorage

import uy.kohesive.injekt.api.FullTypeReference

/**
 * A FullTypeReference that gives detailed type information for generics added to avoid
 * type erasure at runtime.
 */
class PushServiceHandleMessagePushChatEventVcardStorageRef internal constructor() :
    FullTypeReference<VcardStorage>()
