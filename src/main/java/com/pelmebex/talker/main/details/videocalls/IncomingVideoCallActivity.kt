package com.pelmebex.talker.main.details.videocalls

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ActivityIncomingVideoCallBinding
import kotlin.math.max
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import ellevio.audio2.AudioMediator
import ellevio.config.BuildType
import ellevio.errors.VideoCallsApiException
import ellevio.mango.vkcalls.JoinParameters
import ellevio.mango.vkcalls.VideoCallProgress
import ellevio.mango.vkcalls.VideoCalls
import ellevio.mango.vkcalls.VksCallId
import ellevio.messenger.FullName
import ellevio.messenger.VcardStorage
import ellevio.notifications.notificationCenter
import ellevio.sentry.actions.SentryVkVideoCall
import ellevio.serialization.serializer
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.singletons.Metrica
import ellevio.ui.dialogs.getLogged
import ellevio.ui.elements.LoadingIndicatorDrawable
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.utils.CoroutineOperation
import ellevio.utils.TAG
import ellevio.utils.createThemedYesNo
import ellevio.utils.dpToPx
import ellevio.utils.isInternetAvailable
import ellevio.utils.setOnClickOnceListener
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

internal class IncomingVideoCallActivity : AppCompatActivity() {
    companion object {
        fun intent(context: Context, params: Params): Intent {
            // NEW_TASK lets this start from a non-activity context; the params are encoded into a
            // string extra and decoded again in configure.
            return Intent(context, IncomingVideoCallActivity::class.java)
                .setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                )
                .putExtra(ARG_PARAMS, serializer.encodeToString(params))
        }

        fun cancel(callId: VksCallId) {
            // Acts only if the showing screen belongs to this call. onlyUI is true, so
            // handleDismiss is not called for a cancelled invite.
            instance?. takeIf { it.params.callId == callId }?.dismiss(true)
        }

        private const val ARG_PARAMS = "arg1"

        private var instance: IncomingVideoCallActivity? = null
    }

    @Serializable
    class Params(
        val from: String,
        val callId: VksCallId,
        val autoJoin: Boolean,
        val inviteTime: Long
    )

    private lateinit var views: ActivityIncomingVideoCallBinding
    lateinit var selfieView: SelfieView
        private set
    private val videoCalls: VideoCalls = Injekt.get()
    private val vcardStorage: VcardStorage = Injekt.get()
    private val audioMediator: AudioMediator = Injekt.get()
    /**
     * Default used until configure decodes real params; onDestroy still reports with these values
     * if decoding failed.
     */
    private var params: Params = Params("", VksCallId.EMPTY, false, Clock.utc())
    private val audioMediatorListener = object : AudioMediator.Listener {
        override fun onVolumeControlStreamChanged(streamType: Int) {
            volumeControlStream = streamType
        }
    }

    // Clears the window flags set in configureInsistent
    private val resignInsistentTask = Runnable {
        window.setFlags(0, 2883744)
    }

    private val pendingRequest = CoroutineOperation()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        instance = this
        startedAt = System.currentTimeMillis()

        views = ActivityIncomingVideoCallBinding.inflate(layoutInflater)
        selfieView = SelfieView(views.selfieView, this)
        setContentView(views.root)

        // Fitting toolbar
        adjustActivityInsets(
            StatusStyle.light,
            topBound = null, bottomBound = views.bottomToolbar,
            navigationBarStyle = NavigationStyle.transparent
        )

        configureInsistent()

        selfieView.buttonsInRow = true
        selfieView.showPlaceholder = false

        updateSelfieHeight()

        views.answer.setOnClickOnceListener { answer() }
        views.decline.setOnClickOnceListener { decline() }

        configure(intent)

        SentryVkVideoCall.getOrNewCall(params.callId, Clock.utc()).showIncoming()
    }

    override fun onDestroy() {
        // Only clear the reference if it still points here, so a newer instance is not
        // unregistered by an older one being destroyed.
        if (instance === this) instance = null
        SentryVkVideoCall.getOrNewCall(params.callId, Clock.utc()).closeIncoming()

        super.onDestroy()

        // The ringtone must not outlive the screen, whichever path closed it.
        stopRingtone()
    }

    override fun onResume() {
        super.onResume()

        audioMediator.addListener(audioMediatorListener)
        // The stream may have changed while paused and the listener was detached, so it is read
        // again on every resume.
        volumeControlStream = audioMediator.volumeControlStream
    }

    override fun onPause() {
        audioMediator.removeListener(audioMediatorListener)

        super.onPause()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        configure(intent)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // While ringing, volume keys silence the ringtone and are consumed, so the volume itself
        // is not changed.
        if (hasRingtone) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                stopRingtone()
                return true
            }
        }

        return super.onKeyDown(keyCode, event)
    }

    private fun updateSelfieHeight() {
        // Selfie height: root height minus 200dp, kept within 100..300dp

        views.root.post {
            // Posted so the root has been measured. Example: a 800dp root gives 600dp, capped to
            // 300dp; a 250dp root gives 50dp, raised to 100dp.
            val maxHeight = (views.root.height - dpToPx(200))
                .coerceAtMost(dpToPx(300))
                .coerceAtLeast(dpToPx(100))

            val params = views.selfieView.root.layoutParams
            params?.let {
                views.selfieView.root.layoutParams.height = maxHeight
                views.selfieView.root.layoutParams = params
            }

            selfieView.onConfigurationChanged()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // The padding is reloaded on every configuration change because the dimension can differ
        // between configurations; it sets the status bottom margin and both toolbar margins.
        val verticalPaddings = resources.getDimensionPixelSize(R.dimen.incoming_video_padding)

        (views.status.layoutParams as? ViewGroup.MarginLayoutParams)?.let { layoutParams ->
            layoutParams.bottomMargin = verticalPaddings
            views.status.layoutParams = layoutParams
        }
        (views.bottomToolbar.layoutParams as? ViewGroup.MarginLayoutParams)?.let { layoutParams ->
            layoutParams.topMargin = verticalPaddings
            views.bottomToolbar.layoutParams = layoutParams
        }
        (views.bottomToolbar.layoutParams as? ViewGroup.MarginLayoutParams)?.let { layoutParams ->
            layoutParams.bottomMargin = verticalPaddings
            views.bottomToolbar.layoutParams = layoutParams
        }

        views.root.requestLayout()

        updateSelfieHeight()
    }

    private fun configureInsistent() {
        // TYPE_PHONE is deprecated from API 26, so it is applied only on older devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            @Suppress("DEPRECATION")
            window.setType(WindowManager.LayoutParams.TYPE_PHONE)
        }

        // The mask equals the value, so every bit in it is set; resignInsistentTask clears the
        // same bits after 60 seconds.
        window.setFlags(2883744, 2883744)

        // Remove any pending reset first, so a repeated configure from onNewIntent restarts the 60
        // second countdown instead of adding a second one.
        views.answer.removeCallbacks(resignInsistentTask)
        views.answer.postDelayed(resignInsistentTask, 60 * 1000L) // remove insistent after 60 sec
    }

    private fun configure(intent: Intent) {
        configureInsistent()

        // A missing or empty extra, or one that fails to decode, yields null, and the screen
        // closes without touching any call.
        val params = intent.getStringExtra(ARG_PARAMS)?.takeIf { it.isNotEmpty() }?.let { encoded ->
            try {
                serializer.decodeFromString<Params?>(encoded)
            } catch (e: Exception) {
                Log.w(Params::class.java.name, e)
                if (BuildType.devFeatures.logs.showValidationExceptions) {
                }
                null
            }
        }

        if (params == null) {
            // Can't handle this action
            finishAndRemoveTask()
            return
        }

        this.params = params

        val vcard = vcardStorage.vcardOrNull(params.from)
        val displayName = vcard?.displayName ?: FullName.EMPTY

        views.caller.text = displayName.toString()

        // The invite is valid for 60 seconds from inviteTime, and max() keeps the result from
        // going negative. Example: an invite sent 45 s ago gives 15000 ms; one sent 70 s ago gives
        // 0.
        val ttlMillis = max(0L, 60 * 1000L - (Clock.utc() - this.params.inviteTime))

        Log.d(TAG, "#configure ttl=$ttlMillis, inviteTime=${this.params.inviteTime}, utc=${Clock.utc()}")
        // Under half a second left is treated as already expired, and the call is reported via
        // handleDismiss instead of ringing briefly.
        if (ttlMillis < 500L) {
            // already expired
            dismiss(false)
            return
        }

        // When the invite window runs out, the screen closes and reports the dismissal with
        // handleDismiss, because onlyUI is false.
        views.decline.postDelayed({
            dismiss(false)
        }, ttlMillis)

        // An auto-join invite skips ringing and joins straight away.
        if (this.params.autoJoin) {
            answer()
        } else {
            startRingtone()
        }
    }

    private var progressDrawable: LoadingIndicatorDrawable? = null
        private set

    private var startedAt: Long = 0L

    private fun startRingtone() {
        notificationCenter.vksNotificationsList.asyncStartInviteNoise(this)
    }

    private fun stopRingtone() {
        notificationCenter.vksNotificationsList.asyncTurnOffNotificationNoise()
    }

    private val hasRingtone: Boolean
        get() = notificationCenter.vksNotificationsList.getHasNotificationNoise()

    internal fun showProgress(active: Boolean) {
        if (active) {
            // Stop the previous indicator before replacing it so its animation does not keep
            // running.
            progressDrawable?.stop()
            progressDrawable = LoadingIndicatorDrawable().apply {
                strokeWidth = resources.getDimension(R.dimen.toolbar_indicator_stroke)
                strokeColor = ContextCompat.getColor(this@IncomingVideoCallActivity, R.color.material_progress_color)

                val size = resources.getDimensionPixelSize(R.dimen.toolbar_indicator_size)
                setIntrinsicSize(size, size, 0, 0, 0, 0)
                setBounds(0, 0, size, size)
                start()
            }

            views.answer.setImageDrawable(progressDrawable)
        } else {
            progressDrawable?.stop()
            progressDrawable = null
            views.answer.setImageResource(R.drawable.icon_videocall_answer)
        }

        views.decline.visibility = if (active) View.GONE else View.VISIBLE

        views.actionsSpacer.visibility = if (active) View.GONE else View.VISIBLE

        val buttonParams = views.answer.layoutParams
        buttonParams?.let {
            // The answer button widens to 200dp to hold the progress indicator while decline and
            // the spacer are hidden, and returns to 64dp afterwards.
            views.answer.layoutParams.width = dpToPx(if (active) 200 else 64)
            views.answer.layoutParams = buttonParams
        }
    }

    internal fun showErrorAlert(
        @StringRes errorResId: Int? = null,
        errorText: String? = null,
        dismissDialog: Boolean = false
    ) {
        if (dismissDialog) {
            finishAndRemoveTask()
        } else {
            // On a recoverable error the answer button returns to its idle icon and the decline
            // button comes back.
            showProgress(false)
        }

        // Text precedence: explicit text, then the resource, then the generic error string.
        val errorText = errorText
            ?: (errorResId?.let(resources::getString) ?: resources.getString(R.string.flip_error))
        val dialog = AlertDialog.Builder(this).getLogged()
            .setMessage(errorText)
            .setPositiveButton(R.string.btn_ok) { dialog, _ ->
                dialog.dismiss()
            }
            .createThemedYesNo()

        dialog.show()
    }

    private fun answer() {
        pendingRequest.launchOnMain {
            // The ringtone stops before any check, so it is silenced even when answering fails
            // below.
            stopRingtone()

            if (!isInternetAvailable()) {
                showErrorAlert(R.string.error_no_internet_connection)
                return@launchOnMain
            }

            // Another voice call in progress blocks answering.
            if (audioMediator.inVoiceCommunication) {
                showErrorAlert(R.string.videocall_only_one_call_allowed)
                return@launchOnMain
            }

            Metrica.reportEvent(Metrica.Events.VCS_ANSWERED)

            showProgress(true)

            try {
                val activeCall = videoCalls.activeCall
                if (activeCall != null) {
                    // The same call already being active just brings its UI back; a different
                    // active call is refused.
                    if (activeCall.parameters.callId == params.callId) {
                        activeCall.ui.show(this@IncomingVideoCallActivity)
                    } else {
                        showErrorAlert(R.string.videocall_only_one_call_allowed)
                    }
                } else {
                    val options = JoinParameters.Options(
                        isGuest = false,
                        accessKey = params.callId.accessKey,
                        sessionIdToJoin = params.callId.sessionId,
                        myName = null,
                        micOn = selfieView.micOn,
                        cameraOn = selfieView.cameraOn,
                        frontCamera = selfieView.front
                    )

                    val sentryCall = SentryVkVideoCall.getOrNewCall(params.callId, Clock.utc())

                    videoCalls.join(
                        this@IncomingVideoCallActivity,
                        lifecycle,
                        options,
                        object : VideoCallProgress {
                            override fun onStart(options: JoinParameters.Options) {
                                sentryCall.startPrepare(SentryVkVideoCall.JoinMethod.Invite, Clock.utc())
                                showProgress(true)
                            }

                            // The selfie toggles are read again here, since the user can change
                            // mic, camera or lens while the join is in progress.
                            override fun onUpdateParameters(options: JoinParameters.Options): JoinParameters.Options {
                                return options.copy(
                                    micOn = selfieView.micOn,
                                    cameraOn = selfieView.cameraOn,
                                    frontCamera = selfieView.front
                                )
                            }

                            // The call has been joined, so the invite screen closes without
                            // reporting a dismissal; the invite's notification goes with it.
                            override fun onDone(conference: JoinParameters) {
                                sentryCall.endPrepare(null)
                                notificationCenter.vksNotificationsList.cancelInviteNotification(this@IncomingVideoCallActivity, params.callId)
                                dismiss(true)
                            }

                            override fun onError(options: JoinParameters.Options, error: Throwable) {
                                sentryCall.endPrepare(error)

                                if (error is VideoCallsApiException.VpnRequired) {
                                    showErrorAlert(errorText = error.toString())
                                } else {
                                    showErrorAlert()
                                }
                            }
                        }
                    )
                }
            } catch (e: Throwable) {
                if (e is VideoCallsApiException.VpnRequired) {
                    showErrorAlert(errorText = e.toString())
                } else {
                    showErrorAlert(errorText = e.toString())
                }
            }
        }
    }

    private fun decline() {
        Log.d(TAG, "#decline")

        // The reference is cleared before finishing, so cancel() can no longer reach this screen
        // while it is torn down.
        instance = null
        // Declining reports the call as rejected, unlike dismiss, which reports it as unanswered.
        videoCalls.decline(Clock.utc(), params.callId)
        finishAndRemoveTask()
    }

    internal fun dismiss(onlyUI: Boolean) {
        Log.d(TAG, "#dismiss")

        instance = null
        if (!onlyUI) {
            videoCalls.handleDismiss(Clock.utc(), params.callId)
        }

        finishAndRemoveTask()
    }
}
