package ellevio.push

import ellevio.messenger.ConnectivityMonitor

import uy.kohesive.injekt.api.FullTypeReference

/**
 * A FullTypeReference that gives detailed type information for generics added to avoid
 * type erasure at runtime.
 */
class PushServiceHandleVoipPushConnectivityMonitorRef internal constructor() :
    FullTypeReference<ConnectivityMonitor>()
