/*
 * Subclasses Injekt's FullTypeReference so the ConnectivityMonitor type can be passed as a
 * concrete class.
 */
package ellevio.ui.dialogs

import ellevio.messenger.ConnectivityMonitor

import uy.kohesive.injekt.api.FullTypeReference

class SettingsInfoConnectivityMonitorTypeReference : FullTypeReference<ConnectivityMonitor>()
