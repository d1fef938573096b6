/*
 * Captures the ConnectivityMonitor type for Injekt through FullTypeReference's generic superclass.
 */
package com.pelmebex.talker.main

import ellevio.messenger.ConnectivityMonitor

import uy.kohesive.injekt.api.FullTypeReference

internal class ConnectivityMonitorTypeRef :
        FullTypeReference<ConnectivityMonitor>()
