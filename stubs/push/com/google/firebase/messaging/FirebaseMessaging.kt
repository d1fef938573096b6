// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging), which no reachable
// registry serves: the service base class and message the app's push handling receives, and a token
// request that fails because no Firebase back-end exists in this build. Called members only.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseMessaging private constructor() {
    /** No Firebase project is configured here, so the token request always fails. */
    val token: Task<String>
        get() = Tasks.forException(IllegalStateException("Firebase Cloud Messaging is not available in this build"))

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}

/** A received push: its data map and delivery details, as handed to [FirebaseMessagingService]. */
class RemoteMessage(
    val data: Map<String, String>,
    val from: String? = null,
    val messageId: String? = null,
    val sentTime: Long = 0L,
    val priority: Int = PRIORITY_HIGH,
    val originalPriority: Int = PRIORITY_HIGH
) {
    companion object {
        const val PRIORITY_UNKNOWN = 0
        const val PRIORITY_HIGH = 1
        const val PRIORITY_NORMAL = 2
    }
}

/** The messaging service: the system delivers pushes and new tokens to its two callbacks. */
abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
