/*
 * Connects the app to Firebase Cloud Messaging by registering the device's FCM token with the
 * account profile and handing incoming push payloads to PushService. checkPushToken first verifies
 * the RECEIVE permission and Google Play services, and only then fetches the token asynchronously.
 * onNewToken skips that check and forwards a refreshed token directly. Both routes end in the same
 * sender, which pairs the token with the sender id read from resources and passes them to
 * UserProfile.updatePushToken.
 */
package ellevio.push

import android.content.Context

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.pelmebex.talker.main.MainActivity

import ellevio.api.myAccount
import ellevio.messenger.UserProfile
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.singletons.Metrica
import ellevio.utils.hasPermission

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class FirebasePushService: FirebaseMessagingService() {

    companion object {

        private const val TAG = "FcmLS"

        fun checkPushToken(context: Context, settings: PushTokenInfo) {
            if (checkPlayServices(context, settings)) {
                sendTokenToAppServer()
            }
        }

        /**
         * The project id is the string resource named gcm_defaultSenderId, looked up by name at
         * runtime. getIdentifier returns 0 when that resource is absent, which yields an empty
         * project and stops the send here, as a null or empty token also does.
         */
        private fun sendTokenToAppServer(token: String?) {
            val id = PushService.resources.getIdentifier(
                "gcm_defaultSenderId", "string", PushService.context.packageName)
            val project: String = if (id != 0) PushService.resources.getString(id) else ""
            Log.i(TAG, "#sendTokenToAppServer sending token: $myAccount, $project -> $token")

            if (token.isNullOrEmpty() || project.isEmpty()) {
                Log.w(TAG, "#sendTokenToAppServer can't send empty projectId/token")
                return
            }

            val profile: UserProfile = Injekt.get()
            profile.updatePushToken("fcm", project, token)
        }

        private fun sendTokenToAppServer() {
            try {
                // The try covers only starting the request; the listener runs later, and a failed
                // task is logged there and sends nothing.
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        Log.w(TAG, "#sendTokenToAppServer getToken failed", task.exception)
                        return@addOnCompleteListener
                    }

                    // Get new FCM registration token
                    val token = task.result
                    sendTokenToAppServer(token)
                }
            } catch (ex: Throwable) {
                Log.e(TAG, "#sendTokenToAppServer failed to send token to app-server", ex)
            }
        }

        /**
         * True only when the RECEIVE permission is held and Play services report SUCCESS; every
         * other outcome, including an exception, gives false.
         */
        private fun checkPlayServices(context: Context, settings: PushTokenInfo): Boolean {
            try {
                if (!hasPermission(context, "com.google.android.c2dm.permission.RECEIVE")) {
                    Log.w(TAG, "FCM : no RECEIVE permission")
                    return false
                }

                var returnValue = false
                val googleAPI = GoogleApiAvailability.getInstance()
                val resultCode = googleAPI.isGooglePlayServicesAvailable(context)
                if (resultCode == ConnectionResult.SUCCESS) {
                    returnValue = true
                } else {
                    Log.w(TAG, "FCM : This device is not supported. rc: $resultCode")
                    if (googleAPI.isUserResolvableError(resultCode)) {
                        // A user-resolvable problem prompts through MainActivity at most three
                        // times per settings object. With the counter at 0, 1 and 2 it prompts and
                        // increments; from 3 on it only logs.
                        if (settings.updateGooglePlayNotifyCounter < 3) {
                            settings.updateGooglePlayNotifyCounter++
                            MainActivity.makeGooglePlayServicesAvailable(resultCode)
                        }
                    }
                }
                return returnValue
            } catch (ex: Throwable) {
                Log.e(TAG, "Failed to check google play services", ex)
            }
            return false
        }
    }

    override fun onMessageReceived(m: RemoteMessage) {
        // A yamp entry is passed to Metrica.createNotificationChannels before the rest of the
        // payload is handled.
        m.data["yamp"]?.let {
            Metrica.createNotificationChannels(it)
        }
        val from = m.from
        val message = m.data["message"]
        val sentTime = Clock.formatDateTime(m.sentTime)
        Log.i(TAG, "#push id: ${m.messageId}, sent: $sentTime")
        Log.iP(TAG, "#push from: $from, message: $message")

        // FCM can deliver a message at a lower priority than it was sent with; such a change is
        // only logged, and the message is still handled.
        if (m.priority != m.originalPriority) {
            Log.e(TAG, "#push \u2013 priority changed: ${m.originalPriority} > ${m.priority}")
        }
        // Only messages with both a sender and a message field reach PushService, which receives
        // the raw message string and its send time.
        if (from != null && message != null) {
            PushService.handleMessage(message, m.sentTime)
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.i(TAG, "#onNewToken $token")
        sendTokenToAppServer(token)
    }
}
