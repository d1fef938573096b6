/*
 * Injekt type reference that captures ConnectivityMonitor as a full generic type.
 */
package com.pelmebex.talker.main.details.call

import ellevio.messenger.ConnectivityMonitor
import uy.kohesive.injekt.api.FullTypeReference

object OnResumeConnectivityMonitorType : FullTypeReference<ConnectivityMonitor>()
