// Stand-in for Huawei Push Kit (com.huawei.hms.push), which no reachable registry serves: the
// service base class and the message the app's push handling receives. Called members only.
package com.huawei.hms.push

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** A received push: its data (a JSON string) and delivery details. */
class RemoteMessage(
    val data: String?,
    val from: String? = null,
    val messageId: String? = null,
    val sentTime: Long = 0L
)

/** The messaging service: pushes and new tokens arrive at its two callbacks. */
abstract class HmsMessageService : Service() {
    open fun onNewToken(token: String?) {}

    open fun onMessageReceived(message: RemoteMessage?) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
