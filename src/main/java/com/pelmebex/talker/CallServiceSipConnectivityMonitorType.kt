/*
 * Subclassing FullTypeReference keeps SipConnectivityMonitor's full type available to Injekt at
 * runtime.
 */
package com.pelmebex.talker

import ellevio.messenger.SipConnectivityMonitor
import uy.kohesive.injekt.api.FullTypeReference

class CallServiceSipConnectivityMonitorType : FullTypeReference<SipConnectivityMonitor>()
