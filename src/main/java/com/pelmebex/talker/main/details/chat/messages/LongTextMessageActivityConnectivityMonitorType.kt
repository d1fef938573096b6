/*
 * Captures the generic ConnectivityMonitor type as a full type reference for Injekt lookups.
 */
package com.pelmebex.talker.main.details.chat.messages

import ellevio.messenger.ConnectivityMonitor
import uy.kohesive.injekt.api.FullTypeReference

class LongTextMessageActivityConnectivityMonitorType : FullTypeReference<ConnectivityMonitor>()
