/*
 * Captures the ConnectivityMonitor type as an Injekt FullTypeReference for typed lookups.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.messenger.ConnectivityMonitor

import uy.kohesive.injekt.api.FullTypeReference

class MessagesAdapterConnectivityMonitorTypeReference :
    FullTypeReference<ConnectivityMonitor>()
