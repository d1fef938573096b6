/*
 * Shows an indefinite snackbar while the active network is a connected VPN, and dismisses it
 * otherwise, unless the showVpnNotice flag in the UI configuration is off. The snackbar's close
 * action clears that shared flag, and enableVpnNotice can set it again.
 */
package ellevio.utils

import android.app.Activity
import com.google.android.material.snackbar.Snackbar
import com.pelmebex.talker.R
import ellevio.Konfiguration
import ellevio.messenger.ConnectivityMonitor
import ellevio.ui.helpers.SnackbarWrapper
import uy.kohesive.injekt.api.getInstance
import uy.kohesive.injekt.injekt

fun enableVpnNotice(enabled: Boolean) {
    Konfiguration.getInstance().ui.showVpnNotice = enabled
}

fun SnackbarWrapper.showOrHideIfVpnIsActive(activity: Activity, anchorView: Int) {
    if (!Konfiguration.getInstance().ui.showVpnNotice) {
        return
    }

    val isVpnConnection = injekt.getInstance<ConnectivityMonitor>().let {
        it.isConnected() && it.activeNetworkHasTransport(ConnectivityMonitor.ConnectionTransport.VPN)
    }

    if (isVpnConnection) show(activity, activity.getString(R.string.notice_vpn_connection), Snackbar.LENGTH_INDEFINITE) {
        withAction(R.drawable.icon_cross) { _, _ -> Konfiguration.getInstance().ui.showVpnNotice = false }
        withLeftImage(R.drawable.icon_alert)
        // An anchor id of 0 means no anchor.
        if (anchorView != 0) withAnchor(anchorView)
    } else dismiss()
}
