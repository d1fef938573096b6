/*
 * Requests a new video-call join link, shows a shimmer placeholder while it waits, and then lets
 * the user copy, share or join that link from a bottom sheet. onCreateDialog inflates the views
 * and either restores a link kept in the saved state or starts createLink, whose coroutine is held
 * in pendingRequest and cancelled on dismiss. setLink enables the three actions. Joining goes
 * through joinByLink from the base class, which reports back through onConferenceProgress.
 * Failures while creating or joining reach showErrorAlert, which closes the sheet and shows a
 * service alert.
 */
package com.pelmebex.talker.main.details.videocalls

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.pelmebex.talker.R
import io.supercharge.shimmerlayout.ShimmerLayout
import ellevio.errors.VideoCallsApiException
import ellevio.errors.uiString
import ellevio.mango.vkcalls.JoinParameters
import ellevio.mango.vkcalls.VideoCallProgress
import ellevio.mango.vkcalls.VideoCalls
import ellevio.messenger.Statistics
import ellevio.sentry.actions.SentryVkVideoCall
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.ui.dialogs.ServiceAlertDialog
import ellevio.utils.CoroutineOperation
import ellevio.utils.applyRippleBackground
import ellevio.utils.copyToClipboard
import ellevio.utils.enableView
import ellevio.utils.enableViews
import ellevio.utils.getNameTag
import ellevio.utils.ONCE_CLICK_TIMEOUT
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView
import ellevio.utils.showToast

class CreateLinkDialog : VcsLinkDialog() {

    /**
     * Holds the link-creation coroutine so that onDismiss can cancel it and a late response cannot
     * reach setLink after the dialog is gone.
     */
    private var pendingRequest = CoroutineOperation()

    /**
     * These views are assigned in onCreateDialog, and onDismiss and onSaveInstanceState read text
     * and shimmer, so both rely on onCreateDialog having run first.
     */
    private lateinit var text: TextView
    private lateinit var copyLink: TextView
    private lateinit var shareLink: TextView
    private lateinit var useLink: ViewGroup
    private lateinit var shimmer: ShimmerLayout
    private lateinit var linkStub: View
    private lateinit var joinIcon: View
    private lateinit var joinProgress: View

    /**
     * Each join stage first looks up the tracing draft by access key and session id, or the call
     * by call id, and updates it only if one exists. Then it toggles the progress spinner,
     * dismisses the sheet on success, or shows an error that also dismisses it.
     */
    override val onConferenceProgress = object : VideoCallProgress {
        override fun onStart(options: JoinParameters.Options) {
            SentryVkVideoCall.existingDraft(options.accessKey, options.sessionIdToJoin)?.apply {
                startPrepare(SentryVkVideoCall.JoinMethod.Url, Clock.utc())
            }
            showProgress(true)
        }

        override fun onDone(conference: JoinParameters) {
            SentryVkVideoCall.existingCall(conference.callId)?.apply {
                endPrepare(null)
            }
            reportSuccessMetric()
            dismissAllowingStateLoss()
        }

        override fun onError(options: JoinParameters.Options, error: Throwable) {
            SentryVkVideoCall.existingDraft(options.accessKey, options.sessionIdToJoin)?.apply {
                endPrepare(error)
            }
            showErrorAlert(errorText = error.uiString(), dismissDialog = true)
        }

        // Join options pass through unchanged.
        override fun onUpdateParameters(options: JoinParameters.Options): JoinParameters.Options {
            return options
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        val contentView = layoutInflater.inflate(R.layout.conferences_create_link_dialog, null)
        text = contentView.findViewById(R.id.link)
        copyLink = contentView.findViewById(R.id.copyLink)
        shareLink = contentView.findViewById(R.id.shareLink)
        useLink = contentView.findViewById(R.id.useLink)
        shimmer = contentView.findViewById(R.id.shimmerView)
        linkStub = contentView.findViewById(R.id.linkStub)
        joinIcon = contentView.findViewById(R.id.joinIcon)
        joinProgress = contentView.findViewById(R.id.joinProgress)
        dialog.setContentView(contentView)
        (dialog as? BottomSheetDialog)?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED

        // orEmpty turns a missing bundle on first creation into "", so that case falls through to
        // requesting a fresh link.
        val savedLink = savedInstanceState?.getString(ARG_LINK).orEmpty()
        // если параметр уже есть в сохраненном состоянии, то значит, что ссылка
        // была сгенерирована и использовать повторную генерацию запроса не нужно
        if (savedLink.isNotEmpty()) {
            setLink(savedLink)
            return dialog
        }

        // Actions stay disabled until setLink receives a URL, so an empty link can never be
        // copied, shared or joined.
        copyLink.enableView(false)
        shareLink.enableView(false)
        useLink.enableViews(false)
        createLink()

        return dialog
    }

    override fun onDismiss(dialog: DialogInterface) {
        pendingRequest.cancel()
        shimmer.stopShimmerAnimation()
        super.onDismiss(dialog)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Keeping the shown link lets a recreated dialog skip a second request. If the saved value
        // is empty, onCreateDialog asks for a new link again.
        outState.putString(ARG_LINK, text.text.toString())
    }

    /**
     * Called both on the restore path and from the request coroutine. It swaps the stub and
     * shimmer for the URL, enables the actions with ripples, and binds listeners that capture this
     * url.
     */
    private fun setLink(url: String) {
        linkStub.visibility = View.INVISIBLE
        shimmer.stopShimmerAnimation()
        text.text = url
        copyLink.enableView(true)
        shareLink.enableView(true)
        useLink.enableViews(true)
        applyRippleBackground(copyLink)
        applyRippleBackground(shareLink)
        applyRippleBackground(useLink)
        copyLink.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // ignore repeated taps on the same view within the timeout
                val identityHashCode = System.identityHashCode(v)
                // The last view and the last click time are shared global state. A tap on a
                // different view is accepted at once and becomes the new reference: copy at 0,
                // then share right after, both run, but a second copy within the timeout is
                // dropped.
                if (setOnClickOnceListener_lastView == identityHashCode &&
                    SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT
                ) {
                    return
                }
                setOnClickOnceListener_lastView = identityHashCode
                setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
                context?.copyToClipboard(url, url)
                showToast(getString(R.string.conferences_copied))
            }
        })
        shareLink.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // ignore repeated taps on the same view within the timeout
                val identityHashCode = System.identityHashCode(v)
                if (setOnClickOnceListener_lastView == identityHashCode &&
                    SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT
                ) {
                    return
                }
                setOnClickOnceListener_lastView = identityHashCode
                setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
                // A plain-text ACTION_SEND wrapped in a chooser lets the user pick any app that
                // accepts shared text.
                val sendIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, url)
                }
                startActivity(Intent.createChooser(sendIntent, resources.getString(R.string.action_share)))
            }
        })
        useLink.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // ignore repeated taps on the same view within the timeout
                val identityHashCode = System.identityHashCode(v)
                if (setOnClickOnceListener_lastView == identityHashCode &&
                    SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT
                ) {
                    return
                }
                setOnClickOnceListener_lastView = identityHashCode
                setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
                // When useVkCalls is false the tap still updates the debounce state but does
                // nothing else.
                if (useVkCalls) {
                    // A URL with no extractable access key still proceeds, with an empty key.
                    val accessKey = VideoCalls.accessKeyFromJoinUrl(url) ?: ""
                    val options = JoinParameters.Options(false, accessKey, null, null, false, false, true)
                    joinByLink(options, Statistics.VcsUsageType.LAUNCH_VIDEO_CALL)
                }
            }
        })
        (dialog as? BottomSheetDialog)?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * The spinner replaces the join icon, so exactly one of the two is visible at a time.
     */
    override fun showProgress(active: Boolean) {
        joinIcon.visibility = if (active) {
            View.GONE
        } else {
            View.VISIBLE
        }
        joinProgress.visibility = if (active) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * Dismissal failures are only logged, so the alert is still shown. The message is chosen in
     * order: errorText, then errorResId, then the generic flip_error string. No alert appears if
     * the fragment is no longer attached to an activity.
     */
    override fun showErrorAlert(errorResId: Int?, errorText: String?, dismissDialog: Boolean) {
        if (dismissDialog) {
            try {
                dismissAllowingStateLoss()
            } catch (ex: Throwable) {
                Log.e(getNameTag(this::class), ex)
            }
        } else {
            showProgress(false)
        }
        activity?.let { response ->
            when {
                errorText != null -> ServiceAlertDialog.show(response, errorText)
                errorResId != null -> ServiceAlertDialog.show(response, errorResId)
                else -> ServiceAlertDialog.show(response, R.string.flip_error)
            }
        }
    }

    private fun createLink() {
        // With useVkCalls false no request is made, so the shimmer keeps running and the actions
        // stay disabled.
        if (useVkCalls) {
            createLinkViaVK()
        }
    }

    private fun createLinkViaVK() {
        pendingRequest.launchOnMain {
            try {
                val url = videoCalls.createJoinUrl()
                // A blank URL is treated as a failure and thrown into the catch below, which shows
                // the generic error and dismisses the sheet.
                if (url.isBlank()) {
                    throw VideoCallsApiException.UnknownException(-5, "empty join url")
                }
                setLink(url)
                // The usage event is reported only after the link is shown, so failed requests are
                // not counted.
                stats.reportVcsUsageEvent(Statistics.VcsUsageType.CREATE_VIDEO_LINK)
            } catch (ex: Throwable) {
                // Only VpnRequired shows its own text, taken from toString. Every other failure
                // falls back to the generic message.
                if (ex is VideoCallsApiException.VpnRequired) {
                    showErrorAlert(errorText = ex.toString(), dismissDialog = true)
                } else {
                    showErrorAlert(dismissDialog = true)
                }
            }
        }
    }

    override fun getTheme(): Int = R.style.AppNew_BottomSheetDialog

    companion object {
        /**
         * Bundle key under which onSaveInstanceState stores the shown link and onCreateDialog
         * reads it back.
         */
        private const val ARG_LINK = "arg1"
    }
}
