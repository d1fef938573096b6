/*
 * Receives Huawei push messages and tokens, and registers the HMS push token with the user
 * profile. Tokens from onNewToken and tokens fetched through checkPushToken both end in
 * doSendTokenToAppServer. That method calls updatePushToken with type "hms" only when the token
 * and app id are both non-empty. Incoming messages that have both a sender and data go to
 * PushService.handleMessage. When such a message arrives on the UI thread, it is moved to this
 * instance's single-thread executor first.
 */
package ellevio.push

import android.content.Context
import com.huawei.agconnect.AGConnectOptionsBuilder
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.api.HuaweiApiAvailability
import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import ellevio.api.myAccount
import ellevio.messenger.UserProfile
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.utils.async
import ellevio.utils.uiHandler
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class HuaweiPushService: HmsMessageService() {

    /**
     * Per-instance executor that serializes token uploads and message handling for this service;
     * it is shut down in onDestroy.
     */
    private val executor = Executors.newSingleThreadExecutor()

    override fun onDestroy() {
        super.onDestroy()
        executor.shutdown()
    }

    override fun onNewToken(token: String?) {
        Log.i(TAG, "#onNewToken $token")
        // A null token is ignored; the app id is read from the AGConnect configuration key
        // "client/app_id".
        token?.let { async(executor) { try {
            AGConnectOptionsBuilder().build(PushService.context).getString("client/app_id")
                ?.let { appId -> doSendTokenToAppServer(appId, token) }
        } catch (e: Throwable) {
            Log.e(TAG, "#onNewToken", e)
        } } }
    }

    override fun onMessageReceived(message: RemoteMessage?) {
        message?.run {
            val from = from
            val data = data
            val sent = Clock.formatDateTime(sentTime)
            // Compares the current thread with the main looper's thread, so UI-thread deliveries
            // can be moved off it.
            val isUiThread = Thread.currentThread() == uiHandler.looper.thread
            Log.i(TAG, "#push id: $messageId, isUiThread: $isUiThread, sent: $sent")
            Log.iP(TAG, "#push from: $from, message: $data")
            if (from != null && data != null) {
                if (isUiThread) this@HuaweiPushService.async(executor) { PushService.handleMessage(data, sentTime) }
                else PushService.handleMessage(data, sentTime)
            }
        }
    }

    companion object {

        private const val TAG = "HmsLS"

        private val userProfile get() = Injekt.get<UserProfile>()

        /**
         * Shared queue that serializes token fetches started by checkPushToken, independent of any
         * service instance.
         */
        private val queue: ExecutorService = Executors.newSingleThreadExecutor()

        private fun doSendTokenToAppServer(
            appId: String,
            token: String
        ) {
            Log.i(
                TAG, "sendTokenToAppServer appId: $appId, token: $token"
            )
            if (token.isNotEmpty() && appId.isNotEmpty()) {
                Log.i(TAG, "#sendTokenToAppServer sending token: ${myAccount}, $appId -> $token")
                userProfile.updatePushToken("hms", appId, token)
            }
        }

        private fun sendTokenToAppServer(context: Context) {
            async(queue) { try {
                val appId = AGConnectOptionsBuilder().build(context).getString("client/app_id")
                // HmsInstanceId.getToken blocks, which is why this runs on queue and not on the
                // caller's thread.
                val token = HmsInstanceId.getInstance(context).getToken(appId, "HCM")
                Log.i(
                    TAG, "sendTokenToAppServer appId: $appId, token: $token"
                )
                if (token != null && appId != null) {
                    doSendTokenToAppServer(appId, token)
                }
            } catch (e: Throwable) {
                Log.e(TAG, "#sendTokenToAppServer", e)
            } }
        }

        /**
         * A token is fetched only when both the HMS availability check and the EMUI check pass;
         * otherwise nothing happens.
         */
        fun checkPushToken(context: Context) {
            if (isHmsAvailable(context) && isEmui()) sendTokenToAppServer(context)
        }

        // availability result codes under which HMS is treated as usable
        private fun isHmsAvailable(context: Context): Boolean = listOf(
            0,
            9004,
            2
        ).contains(HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context))

        /**
         * Reads the system property through reflection on SystemProperties.getInt with default 0.
         * Only a level above 10 counts, so a missing property gives 0 and returns false, as does
         * any reflection failure.
         */
        private fun isEmui(): Boolean = try {
            val c = Class.forName("android.os.SystemProperties")
            val m = c.getDeclaredMethod("getInt", String::class.java, Integer.TYPE)
            val resultInt = m.invoke(c, "ro.build.hw_emui_api_level", 0) as Int
            resultInt > 10
        } catch (e: Throwable) {
            Log.e(TAG, "#isEmui", e)
            false
        }
    }
}
