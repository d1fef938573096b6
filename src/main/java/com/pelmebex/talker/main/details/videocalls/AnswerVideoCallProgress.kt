/*
 * Reports the stages of answering an incoming call. It starts timing on the action and shows
 * progress, takes the mic, camera and facing choices from the selfie view, then closes the task on
 * success or records the error and shows an alert.
 */
package com.pelmebex.talker.main.details.videocalls

import ellevio.errors.VideoCallsApiException
import ellevio.mango.vkcalls.JoinParameters
import ellevio.mango.vkcalls.VideoCallProgress
import ellevio.sentry.actions.SentryVkVideoCall
import ellevio.singletons.Clock

internal class AnswerVideoCallProgress(
    private val action: SentryVkVideoCall,
    private val activity: IncomingVideoCallActivity,
) : VideoCallProgress {

    override fun onStart(options: JoinParameters.Options) {
        action.startPrepare(SentryVkVideoCall.JoinMethod.Invite, Clock.utc())
        activity.showProgress(true)
    }

    override fun onUpdateParameters(options: JoinParameters.Options): JoinParameters.Options {
        // Only the three device flags change; the copy keeps every other option as it was.
        return options.copy(
            micOn = activity.selfieView.micOn,
            cameraOn = activity.selfieView.cameraOn,
            frontCamera = activity.selfieView.front,
        )
    }

    override fun onDone(conference: JoinParameters) {
        action.endPrepare(null)
        activity.finishAndRemoveTask()
    }

    override fun onError(options: JoinParameters.Options, error: Throwable) {
        action.endPrepare(error)
        // A VPN error shows its own text; any other error gets the default alert.
        when (error) {
            is VideoCallsApiException.VpnRequired -> activity.showErrorAlert(errorText = error.toString())
            else -> activity.showErrorAlert()
        }
    }
}
