/*
 * Receives the alarm broadcast scheduled by RemindMeNotifications and shows the reminder
 * notification from its id, text and number extras. Missing extras become empty strings, and any
 * exception is only logged.
 */
package com.pelmebex.talker.main.details.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import ellevio.singletons.Log

class RemindMeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            // These literal keys must match the private KEY_ constants in RemindMeNotifications.
            val id = intent.getStringExtra("id") ?: ""
            val text = intent.getStringExtra("text") ?: ""
            val number = intent.getStringExtra("number") ?: ""
            showNotification(context, id, text, number)
        } catch (err: Throwable) {
            Log.e(TAG, err.message)
        }
    }

    companion object {
        private const val TAG = "RemindMeReceiver"
    }
}
