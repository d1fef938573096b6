/*
 * Settings mutator that turns off SIP keep-alive and switches the SIP settings to automatic
 * configuration on a random local port.
 */
package ellevio.api

import ellevio.messenger.AppSettings
import ellevio.messenger.MutableAppSettings
import ellevio.messenger.mutableCopy

internal object CheckForUpgradeSettings : (MutableAppSettings.SipSettings) -> Unit {

    override fun invoke(sipSettings: MutableAppSettings.SipSettings) = sipSettings.run {
        keepAlive = false
        useAutoConfig = true
        // The config is built immutably, set up by applyRandomLocal, and then turned into a
        // mutable copy so it can be assigned.
        autoConfig = AppSettings.ConnectionConfig(AppSettings.Port.RANDOM_LOCAL).applyRandomLocal().mutableCopy()
    }
}
