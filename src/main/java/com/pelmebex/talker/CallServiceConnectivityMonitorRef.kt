/*
 * Full type reference that lets Injekt resolve the ConnectivityMonitor instance.
 */
package com.pelmebex.talker

import ellevio.messenger.ConnectivityMonitor

import uy.kohesive.injekt.api.FullTypeReference

internal class CallServiceConnectivityMonitorRef : FullTypeReference<ConnectivityMonitor>()
