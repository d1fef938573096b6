/*
 * Declares the profile contract: device identity, status, permissions, telephony, lines, balance
 * and storage state, plus listener registration so observers hear of changes. Listener callbacks
 * have default bodies, so implementers override only the events they care about.
 */
package ellevio.messenger

interface Profile {
    val deviceId: String
    val deviceName: String
    val isDndMode: Boolean
    var version: Int

    var status: Status
    var statusDue: Long?
    var previousStatus: Status
    var maxFolderCount: Int
    var permissions: UserPermissions
    var telephonySettings: CallSettings?
    var callbackNumber: String?
    var productId: String

    var externalAccountDomain: String
    var outgoingLines: OutgoingLines?

    val outgoingLinesValid: Boolean
    var balance: String

    var cloudStorageInfo: CloudStorageInfo

    val vatsServices: VatsServices
    fun updateVatsServices(changedServices: Map<String, Boolean>)
    fun checkAbonentId(vcardValue: Long)

    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)

    interface Listener {
        fun onUserServicesChanged() {}
        fun onUserPermissionsChanged() {}
        // Forwards to the no-argument overload by default, so a listener that overrides only that
        // overload still gets notified.
        fun onUserPermissionsChanged(previousPermissions: UserPermissions) {
            onUserPermissionsChanged()
        }
        fun onEmailNotificationSettingsChanged() {}
        fun onTelephonySettingsChanged() {}
        fun onBalanceChanged(balance: String) {}
    }

    companion object {
        /**
         * Target value for the mutable version field.
         */
        const val CURRENT_PROFILE_VERSION = 1
    }
}
