/*
 * Shows a bottom sheet that joins a video call from a link, leaving error alerts, progress display
 * and the progress callback to subclasses. joinByLink checks the server toggle, records the usage
 * type and checks connectivity. It then hands off to joinByLinkViaVK, which reopens a matching
 * active call, refuses a second call, or starts a new join. The recorded usage type is kept until
 * one error report uses it and then cleared.
 */
package com.pelmebex.talker.main.details.videocalls

import androidx.annotation.StringRes
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.pelmebex.talker.R
import ellevio.config
import ellevio.mango.vkcalls.JoinParameters
import ellevio.mango.vkcalls.VideoCallProgress
import ellevio.mango.vkcalls.VideoCalls
import ellevio.messenger.Statistics
import ellevio.sentry.actions.SentryVkVideoCall
import ellevio.singletons.Clock
import ellevio.singletons.Metrica
import ellevio.ui.dialogs.ServiceAlertDialog
import ellevio.utils.isInternetAvailable
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

abstract class VcsLinkDialog : BottomSheetDialogFragment() {

    protected val videoCalls: VideoCalls = Injekt.get()

    protected val stats: Statistics = Injekt.get()

    abstract fun showErrorAlert(
        @StringRes errorResId: Int? = null,
        errorText: String? = null,
        dismissDialog: Boolean = false,
    )

    abstract fun showProgress(active: Boolean)

    protected open val useVkCalls: Boolean
        get() = config.serverToggles.useVkCalls

    /**
     * True only when the server toggle is on and VideoCalls accepts the URL, so with the toggle
     * off every link is rejected.
     */
    protected fun isValidLink(url: String): Boolean {
        return useVkCalls && VideoCalls.isValidJoinUrl(url)
    }

    protected fun joinByLink(params: JoinParameters.Options, usageType: Statistics.VcsUsageType) {
        val context = context ?: return

        // Throws IllegalArgumentException when the toggle is off, so a caller should pass only
        // links that isValidLink accepted.
        require(useVkCalls)

        // Stored before the connectivity check, so a later error report is tied to this join's
        // usage type even if the join stops here.
        callUsageType = usageType

        // check internet connection and show an alert to the user if necessary
        if (!context.isInternetAvailable()) {
            Metrica.reportEvent(Metrica.Events.CALL_NO_CONNECTION_MAKE_CALL)
            ServiceAlertDialog.show(context, R.string.error_no_internet_connection)
            return
        }

        joinByLinkViaVK(params)
    }

    abstract val onConferenceProgress: VideoCallProgress

    private fun joinByLinkViaVK(options: JoinParameters.Options) {
        val context = context ?: return

        // Creates or fetches the Sentry record for this access key and session, stamped with the
        // current UTC time, before any branch below can return.
        SentryVkVideoCall.getOrNewDraft(options.accessKey, options.sessionIdToJoin, Clock.utc())

        val activeCall = videoCalls.activeCall
        // When the link's access key matches the running call, that call's UI is shown again and
        // this sheet closes, instead of joining the same call twice.
        if (options.accessKey == activeCall?.parameters?.options?.accessKey) {
            activeCall.ui.show(context)
            dismissAllowingStateLoss()
            return
        }

        // Any other active call blocks the join, since only one call may run at a time.
        if (activeCall != null) {
            showErrorAlert(R.string.videocall_only_one_call_allowed)
            return
        }

        videoCalls.join(context, lifecycle, options, onConferenceProgress)
    }

    protected fun reportSuccessMetric() {
        Metrica.reportEvent(Metrica.Events.CONFERENCES_JOIN_VIDEO)
        stats.reportVideoCallsUsageEvent(Statistics.VcsType.LINK)
    }

    private var callUsageType: Statistics.VcsUsageType? = null

    private fun reportErrorMetric(error: Statistics.VcsUsageError, errorText: String?) {
        // Reports only when a usage type was recorded, then clears it, so one join yields at most
        // one error event.
        callUsageType?.let { stats.reportVcsUsageEvent(it, error, errorText) }
        callUsageType = null
    }
}
