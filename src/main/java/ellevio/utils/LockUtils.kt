/*
 * Process-wide holder for two Wi-Fi locks: high-performance, and low-latency on Android 10 and
 * later. acquireWiFiLocks creates each lock on first use and acquires it once per call.
 * releaseWiFiLocks drops every hold and discards the locks, so the next acquire creates new ones.
 * Failures are logged, never thrown.
 */
package ellevio.utils

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import ellevio.singletons.Log

object LockUtils {

    private const val TAG = "LockUtils"

    private var wifiLockHP: WifiManager.WifiLock? = null //high performance
    private var wifiLockLL: WifiManager.WifiLock? = null //low latency

    fun acquireWiFiLocks(context: Context) {
        val ctx = context.applicationContext
        val wifiManager = ctx.getSystemService(Context.WIFI_SERVICE) as WifiManager
        try {
            if (wifiLockHP == null) {
                wifiLockHP = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "$TAG.HP")
                // The lock is reference counted, so each acquire needs a matching release; after
                // three acquires it stays held until three releases.
                wifiLockHP?.setReferenceCounted(true)
            }

            wifiLockHP?.acquire()
            Log.d(TAG, "#acquireWiFiLocks HIGH_PERF $wifiLockHP.acquire")
        } catch (e: Throwable) {
            Log.e(TAG, "#acquireWiFiLocks", e)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                if (wifiLockLL == null) {
                    wifiLockLL = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "$TAG.LL")
                    wifiLockLL?.setReferenceCounted(true)
                }
                wifiLockLL?.acquire()
                Log.d(TAG, "#acquireWiFiLocks LOW_LATENCY $wifiLockLL.acquire")
            } catch (e: Throwable) {
                Log.e(TAG, "#acquireWiFiLocks", e)
            }
        }
    }

    fun releaseWiFiLocks() {
        Log.d(TAG, "#releaseWiFiLocks")

        try {
            // Releases over and over until isHeld is false, which clears the holds from any number
            // of acquire calls at once.
            while (wifiLockHP?.isHeld == true) wifiLockHP?.release()
        } catch (e: Throwable) {
            Log.e(TAG, "#releaseWiFiLocks HIGH_PERF", e)
        }

        try {
            while (wifiLockLL?.isHeld == true) wifiLockLL?.release()
        } catch (e: Throwable) {
            Log.e(TAG, "#releaseWiFiLocks LOW_LATENCY", e)
        }

        wifiLockHP = null
        wifiLockLL = null
    }
}
