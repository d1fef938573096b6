/*
 * Subclassing FullTypeReference keeps ConnectivityMonitor's full type available to Injekt at
 * runtime.
 */
package com.pelmebex.talker

import ellevio.messenger.ConnectivityMonitor
import uy.kohesive.injekt.api.FullTypeReference

class CallServiceConnectivityMonitorType : FullTypeReference<ConnectivityMonitor>()
