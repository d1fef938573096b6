/*
 * Asks the user to rate a finished video call. show passes the call id as JSON in an intent extra,
 * and onCreate decodes it, closing at once when the id is missing or cannot be decoded. Otherwise
 * the close, like and dislike buttons each finish the screen, and like and dislike first rate the
 * matching Sentry call record. A ten-second timer on the close button finishes the screen if the
 * user does nothing. onDestroy cancels that timer and passes a null rating to the record.
 */
package com.pelmebex.talker.main.details.videocalls

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.pelmebex.talker.databinding.ActivityVideocallFeedbackBinding
import kotlinx.serialization.decodeFromString
import ellevio.config.BuildType
import ellevio.mango.vkcalls.VksCallId
import ellevio.sentry.actions.SentryVkVideoCall
import ellevio.serialization.serializer
import ellevio.singletons.Log
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.utils.setOnClickOnceListener

class VideoCallFeedback : AppCompatActivity() {

    companion object {
        /**
         * Key under which show stores the call id JSON and onCreate reads it back.
         */
        private const val ARG_CALL_ID = "arg1"

        fun show(activity: Activity, json: String) {
            val arguments = Intent(activity, VideoCallFeedback::class.java)

            arguments.putExtra(ARG_CALL_ID, json)

            activity.startActivity(arguments)
        }
    }

    private lateinit var binding: ActivityVideocallFeedbackBinding

    /**
     * Starts as EMPTY and is replaced only after a successful decode, so onDestroy looks up EMPTY
     * when the screen closed early.
     */
    private var callId = VksCallId.EMPTY

    private val autoClose = Runnable {
        finish() // close the screen automatically after a timeout
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityVideocallFeedbackBinding.inflate(layoutInflater)
        setContentView(binding.root)

        adjustActivityInsets(
            statusBarStyle = StatusStyle.light,
            topBound = binding.root,
            bottomBound = binding.root,
            navigationBarStyle = NavigationStyle.light,
        )

        // Posted before decoding, so the timer is already running when an invalid id makes the
        // screen finish, and onDestroy still removes it.
        binding.btnClose.postDelayed(autoClose, 10000L)

        // A missing extra becomes an empty string, which is treated as no id without attempting a
        // decode.
        val callIdJson = intent.extras?.getString(ARG_CALL_ID).orEmpty()
        val callId: VksCallId? = if (callIdJson.isEmpty()) null else {
            try {
                // Decoding to a nullable type means the JSON literal null also yields a null id.
                serializer.decodeFromString<VksCallId?>(callIdJson)
            } catch (e: Exception) {
                Log.w(VksCallId::class.java.name, e)
                BuildType.devFeatures.logs.showValidationExceptions
                null
            }
        }

        // Without an id there is nothing to rate, so the screen closes before any button listener
        // is set.
        if (callId == null) {
            finish()
            return
        }

        this.callId = callId

        binding.btnClose.setOnClickOnceListener {
            finish()
        }

        binding.btnLike.setOnClickOnceListener {
            // The record is looked up at click time, and if none exists the screen still closes
            // without a rating.
            val call = SentryVkVideoCall.existingCall(callId = this@VideoCallFeedback.callId)
            if (call != null) {
                call.rate(like = true)
            }
            finish()
        }

        binding.btnDislike.setOnClickOnceListener {
            val call = SentryVkVideoCall.existingCall(callId = this@VideoCallFeedback.callId)
            if (call != null) {
                call.rate(like = false)
            }
            finish()
        }
    }

    override fun onDestroy() {
        binding.btnClose.removeCallbacks(autoClose)
        // Runs on every exit, so a null rating is also passed after like or dislike was chosen.
        SentryVkVideoCall.existingCall(callId = callId)?.rate(like = null)
        super.onDestroy()
    }
}
