package ellevio.utils

/**
 * A screen that shows the VPN notice and can turn it on and off while it is shown.
 */
interface ActivityWithVpnNotice {
    fun enableVpnNotice(enabled: Boolean)
}
