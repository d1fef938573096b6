/*
 * Full type reference that lets Injekt resolve the SipConnectivityMonitor instance.
 */
package com.pelmebex.talker

import ellevio.messenger.SipConnectivityMonitor

import uy.kohesive.injekt.api.FullTypeReference

internal class CallServiceSipConnectivityMonitorRef: FullTypeReference<SipConnectivityMonitor>()
