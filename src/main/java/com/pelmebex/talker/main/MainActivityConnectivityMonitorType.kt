/*
 * Injekt type reference for nullable ConnectivityMonitor; the nullable type is part of the
 * captured type.
 */
package com.pelmebex.talker.main

import ellevio.messenger.ConnectivityMonitor

import uy.kohesive.injekt.api.FullTypeReference

class MainActivityConnectivityMonitorType : FullTypeReference<ConnectivityMonitor?>()
