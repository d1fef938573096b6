/*
 * Runs one action described by intent extras and then finishes at once, without showing a screen.
 * The companion builders write an action code under ARG_ACTION plus its parameters, and
 * handleIntent reads the same keys back. ACTION_MAKE_CALL opens the call dialog and clears the
 * related notifications. ACTION_CALL_SERVICE forwards an action and one string to CallService.
 */
package com.pelmebex.talker

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import ellevio.notifications.notificationCenter
import ellevio.singletons.Log
import ellevio.ui.dialogs.CallOptionsDialog
import ellevio.utils.TAG

/**
 * Промежуточная активность, для запуска нужных финишей: звонок, сервис и т.д.
 */
class TrampolineActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntent(intent)
        Log.d(TAG, "#foreground")
        finish()
    }

    private fun handleIntent(intent: Intent?) {
        // The action comes from the ARG_ACTION extra, not Intent.action. A missing or empty value
        // does nothing.
        val action = intent?.getStringExtra(ARG_ACTION)
        if (intent != null && !action.isNullOrEmpty()) {
            when (action) {
                ACTION_MAKE_CALL -> {
                    val callNumber = intent.getStringExtra(ARG_MAKE_CALL_NUMBER)
                    // Without a number, nothing happens, including notification cleanup.
                    if (callNumber != null) {
                        CallOptionsDialog.call(this, callNumber)
                        val notificationToCancel = intent.getStringExtra(ARG_MAKE_CALL_NOTIFICATION)
                        if (!notificationToCancel.isNullOrEmpty()) {
                            notificationCenter.callNotificationsList.cancelCallNotification(this, notificationToCancel)
                        }
                        // The reminder is cancelled by the call number, not by a notification id.
                        val dismissReminder = intent.getBooleanExtra(ARG_MAKE_CALL_REMINDER, false)
                        if (dismissReminder) {
                            notificationCenter.remindMeNotifications.cancel(callNumber)
                        }
                    }
                }
                ACTION_CALL_SERVICE -> {
                    val serviceAction = intent.getStringExtra(ARG_SERVICE_ACTION)
                    val serviceExtra = intent.getStringExtra(ARG_SERVICE_EXTRA)

                    // The service extra key depends on the action. The CallService make-call
                    // action stores the value as "ABONENT_ID"; any other action, including null,
                    // stores it as "CALL_ID".
                    Intent(this, CallService::class.java).apply {
                        this.action = serviceAction
                        if (serviceAction == CallService.Actions.ACTION_MAKE_CALL.value) {
                            putExtra("ABONENT_ID", serviceExtra)
                        } else {
                            putExtra("CALL_ID", serviceExtra)
                        }
                        Log.d(TAG, "#call – $serviceAction, $serviceExtra")
                        // Inside apply, this is the service Intent, not the activity, so the
                        // intent itself is handed to safeStartService.
                        CallService.safeStartService(this)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * These keys link the builders to handleIntent; changing one side alone breaks dispatch.
         */
        const val ARG_ACTION = "arg1"
        const val ACTION_MAKE_CALL = "act1"
        const val ARG_MAKE_CALL_NUMBER = "arg2"
        const val ARG_MAKE_CALL_NOTIFICATION = "arg3"
        const val ARG_MAKE_CALL_REMINDER = "arg4"
        const val ACTION_CALL_SERVICE = "act2"
        const val ARG_SERVICE_ACTION = "arg5"
        const val ARG_SERVICE_EXTRA = "arg6"

        /**
         * The defaults put a null notification and false. handleIntent reads the null back as
         * missing and skips both cancellations.
         */
        fun intentMakeCall(
            context: Context,
            number: String,
            notificationToCancel: String? = null,
            dismissReminder: Boolean = false
        ) = Intent(context, TrampolineActivity::class.java).apply {
            putExtra(ARG_ACTION, ACTION_MAKE_CALL)
            putExtra(ARG_MAKE_CALL_NUMBER, number)
            putExtra(ARG_MAKE_CALL_NOTIFICATION, notificationToCancel)
            putExtra(ARG_MAKE_CALL_REMINDER, dismissReminder)
        }

        /**
         * extraData ends up as ABONENT_ID or CALL_ID depending on callAction.
         */
        fun intentCallService(context: Context, extraData: String, requestCode: Int, callAction: CallService.Actions) =
                Intent(context, TrampolineActivity::class.java).apply {
                    putExtra(ARG_ACTION, ACTION_CALL_SERVICE)
                    putExtra(ARG_SERVICE_ACTION, callAction.value)
                    putExtra(ARG_SERVICE_EXTRA, extraData)
                }
    }
}
