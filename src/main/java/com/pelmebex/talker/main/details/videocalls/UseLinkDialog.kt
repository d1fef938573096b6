/*
 * Bottom-sheet dialog that takes a video call join link and, for unauthorized users, a nickname,
 * then builds join options from the link and the SelfieView's mic and camera state and passes them
 * to joinByLink. The link arrives through fragment arguments set by withUrl or new_.
 * onCreateDialog prefills the link and wires every listener, so views and selfieView must not be
 * touched before it runs. Edits to the link or nick re-run updateJoinButton. Join progress comes
 * back through onConferenceProgress, which locks the buttons, closes the dialog on success, or
 * shows the nick field or an alert on failure.
 */
package com.pelmebex.talker.main.details.videocalls

import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.Spanned
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ConferencesUseLinkDialogBinding
import ellevio.getConfig
import ellevio.errors.VideoCallsApiException
import ellevio.errors.uiString
import ellevio.mango.vkcalls.JoinParameters
import ellevio.mango.vkcalls.VideoCallProgress
import ellevio.mango.vkcalls.VideoCalls
import ellevio.messenger.AuthStorage
import ellevio.messenger.Statistics
import ellevio.sentry.actions.SentryVkVideoCall
import ellevio.singletons.Clock
import ellevio.ui.dialogs.ServiceAlertDialog
import ellevio.utils.hideKeyboard
import ellevio.utils.setOnClickOnceListener
import ellevio.utils.textFromClipboard
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class UseLinkDialog : VcsLinkDialog() {
    /**
     * Starts from the server toggle. Because the setter is private, only fixGuestVksProvider
     * changes it afterwards, and only to true. Joins start only while it is true.
     */
    override var useVkCalls: Boolean = getConfig().serverToggles.useVkCalls
        private set

    /**
     * Both are created in onCreateDialog. onDismiss, onConfigurationChanged and the progress
     * callbacks all use them, so those paths assume the dialog was already created.
     */
    private lateinit var views: ConferencesUseLinkDialogBinding
    private lateinit var selfieView: SelfieView

    /**
     * Filter input to allow letters and space only
     */
    private val lettersOnlyFilter = object : InputFilter {
        // Returns null to keep the inserted text as typed, or a copy without the rejected
        // characters. For example, inserting "ab1 c" (start 0, end 5) keeps 4 characters; since 4
        // != 5, "ab c" is inserted instead. Inserting "ab" keeps both characters and returns null.
        override fun filter(
            source: CharSequence?,
            start: Int, end: Int,
            dest: Spanned?, dstart: Int, dend: Int
        ): CharSequence? {
            if ((source != null) && (end > start)) {
                val cleanChars = StringBuilder()
                for (i in start until end) {
                    val c = source[i]
                    if (c.isLetter() || (c == ' ')) cleanChars.append(c)
                }
                return if (cleanChars.length == end - start) null else cleanChars.toString()
            }
            return null
        }
    }

    override val onConferenceProgress: VideoCallProgress = object : VideoCallProgress {
        // Starts the prepare phase on the Sentry draft matching the access key and session, if
        // such a draft exists, then locks both buttons.
        override fun onStart(options: JoinParameters.Options) {
            SentryVkVideoCall.existingDraft(options.accessKey, options.sessionIdToJoin)?.startPrepare(
                SentryVkVideoCall.JoinMethod.Url,
                Clock.utc(),
            )
            showProgress(true)
        }

        // Returns a copy whose mic, camera and front-camera flags come from the selfie preview at
        // the moment of this call, not from when the join was clicked.
        override fun onUpdateParameters(options: JoinParameters.Options): JoinParameters.Options {
            return options.copy(
                micOn = selfieView.micOn,
                cameraOn = selfieView.cameraOn,
                frontCamera = selfieView.front,
            )
        }

        // Closes the prepare phase of the call found by callId, records success and closes the
        // dialog. Dismissing with state loss allowed keeps this from throwing after the host has
        // saved its state.
        override fun onDone(conference: JoinParameters) {
            SentryVkVideoCall.existingCall(conference.callId)?.endPrepare(null)
            reportSuccessMetric()
            dismissAllowingStateLoss()
        }

        override fun onError(options: JoinParameters.Options, error: Throwable) {
            SentryVkVideoCall.existingDraft(options.accessKey, options.sessionIdToJoin)?.endPrepare(error)
            // A non-guest join refused with ActionNotAllowed keeps the dialog open: the nick field
            // is shown and selected for a new name, and the buttons are re-evaluated. Any other
            // error shows an alert and closes the dialog.
            if (!options.isGuest && error is VideoCallsApiException.ActionNotAllowed) {
                showProgress(false)
                views.nick.isVisible = true
                views.nick.selectAll()
                updateJoinButton()
            } else {
                showErrorAlert(errorText = error.uiString(), dismissDialog = true)
            }
        }
    }

    /**
     * Merges the URL into any existing arguments instead of replacing them, and returns this so
     * the call can be chained, as new_ does.
     */
    fun withUrl(url: String): UseLinkDialog {
        arguments = (arguments ?: Bundle()).apply {
            putString(ARG_VIDEOCONF_URL, url)
        }
        return this
    }

    // Switches to VK Calls when the link is a valid VK Calls join link
    private fun fixGuestVksProvider(joinUrl: String) {
        // Nothing here sets the flag back to false, so entering an invalid link after a valid one
        // leaves VK Calls on.
        if (VideoCalls.isValidJoinUrl(joinUrl)) {
            useVkCalls = true
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        val isAuthorized = Injekt.get<AuthStorage>().isAuthorized

        views = ConferencesUseLinkDialogBinding.inflate(layoutInflater)
        selfieView = SelfieView(views.selfieView, this)

        // A preset link switches the provider only for unauthorized users.
        val link = arguments?.getString(ARG_VIDEOCONF_URL)?.also {
            if (!isAuthorized) {
                fixGuestVksProvider(it)
            }
        }

        // A preset link is shown only when isValidLink accepts it. Otherwise the field starts
        // empty and the updateJoinButton call at the end of setup leaves both buttons disabled.
        if (link != null && isValidLink(link)) {
            views.join.isEnabled = link.isNotEmpty()
            views.joinAsGuest.isEnabled = link.isNotEmpty()
            views.link.setText(link)
            views.link.setSelection(link.length)
        }

        // Pasted text replaces the field, and setText triggers the text watcher, so the buttons
        // update. Nothing happens when the clipboard is empty or the context is gone.
        views.paste.setOnClickOnceListener {
            context?.textFromClipboard()?.toString()?.also {
                views.link.setText(it)
                views.link.setSelection(it.length)
            }
        }

        views.link.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) { updateJoinButton() }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        // Returning true consumes the Done action after hiding the keyboard; other actions fall
        // through to default handling.
        views.link.setOnEditorActionListener { v, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    v.hideKeyboard()
                    true
                }
                else -> false
            }
        }

        // The nick field is shown only to unauthorized users. When VK Calls is on, it is prefilled
        // with the stored nick.
        views.nick.isVisible = !isAuthorized
        if (useVkCalls) views.nick.setText(videoCalls.myNick)
        views.nick.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) { updateJoinButton() }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        views.nick.setOnEditorActionListener { v, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    v.hideKeyboard()
                    true
                }
                else -> false
            }
        }

        views.join.setOnClickOnceListener {
            views.nick.hideKeyboard()

            val link = views.link.text.toString()
            val nick = views.nick.text.toString()

            // A visible nick field while the guest button is hidden counts as a user join. Only
            // then is the nick required and stored, and the provider re-checked against the typed
            // link.
            val triedJoiningAsUser = views.nick.isVisible && !views.joinAsGuest.isVisible
            if (triedJoiningAsUser) {
                fixGuestVksProvider(link)
            }

            // A blank nick is reported before a bad link, and neither error starts a join.
            if (triedJoiningAsUser && nick.isBlank()) {
                showErrorHint(R.string.conferences_name_error)

            } else if (!isValidLink(link)) {
                showErrorHint(R.string.conferences_link_error)

            } else {
                if (triedJoiningAsUser) {
                    videoCalls.myNick = nick
                }

                // With useVkCalls false, a valid click starts no join. A link without an access
                // key yields an empty key.
                if (useVkCalls) {
                    val accessKey = VideoCalls.accessKeyFromJoinUrl(link).orEmpty()
                    val options = JoinParameters.Options(
                        isGuest = triedJoiningAsUser,
                        accessKey = accessKey,
                        sessionIdToJoin = null,
                        myName = nick,
                        micOn = selfieView.micOn,
                        cameraOn = selfieView.cameraOn,
                        frontCamera = selfieView.front,
                    )
                    joinByLink(options, Statistics.VcsUsageType.JOIN_VIDEO_CALL)
                }
            }
        }
        views.joinAsGuest.setOnClickOnceListener {
            views.nick.hideKeyboard()

            // Removes every existing prefix, ignoring case, then adds exactly one. A nick of "Ann"
            // becomes the prefix followed by "Ann", and repeated taps never stack the prefix.
            views.nick.setText("Гость " + views.nick.text.toString().replace("Гость ", "", true))

            val link = views.link.text.toString()
            val nick = views.nick.text.toString()

            // Guest joins re-check the provider on every click, whatever the auth state.
            fixGuestVksProvider(link)

            if (nick.isBlank()) {
                showErrorHint(R.string.conferences_name_error)

            } else if (!isValidLink(link)) {
                showErrorHint(R.string.conferences_link_error)

            } else {
                videoCalls.myNick = nick

                if (useVkCalls) {
                    val accessKey = VideoCalls.accessKeyFromJoinUrl(link).orEmpty()
                    val options = JoinParameters.Options(
                        isGuest = true,
                        accessKey = accessKey,
                        sessionIdToJoin = null,
                        myName = nick,
                        micOn = selfieView.micOn,
                        cameraOn = selfieView.cameraOn,
                        frontCamera = selfieView.front,
                    )
                    joinByLink(options, Statistics.VcsUsageType.JOIN_VIDEO_CALL)
                }
            }
        }

        // Runs once after wiring so the initial button state matches the prefilled fields.
        updateJoinButton()

        dialog.apply {
            setContentView(views.root)
            (dialog as? BottomSheetDialog)?.apply {
                // Opens the sheet fully expanded. The step is skipped if the base class returns a
                // different dialog type.
                behavior?.state = BottomSheetBehavior.STATE_EXPANDED
            }
            // Lets the preview adapt to the current orientation as soon as the content is set.
            selfieView.onConfigurationChanged()
        }

        return dialog
    }

    fun updateJoinButton() {
        // Each button needs a non-empty link, plus a non-empty nick only while the nick field is
        // visible. For example, an authorized user with a link and a hidden nick gets both buttons
        // enabled. Every call also hides the error hint, so any edit clears it.
        views.joinAsGuest.isEnabled = !views.link.text.isNullOrEmpty() && (!views.nick.isVisible || !views.nick.text.isNullOrEmpty())
        views.join.isEnabled = !views.link.text.isNullOrEmpty() && (!views.nick.isVisible || !views.nick.text.isNullOrEmpty())
        views.error.isInvisible = true
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Frees the selfie preview before the base class finishes dismissal.
        selfieView.release()
        views.root.hideKeyboard()
        super.onDismiss(dialog)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        selfieView.onConfigurationChanged()
    }

    /**
     * Disabling the buttons while working blocks a second join. Calling this with false re-enables
     * both buttons regardless of field contents; the next edit brings them back in line.
     */
    override fun showProgress(active: Boolean) {
        views.join.isWorking = active
        views.join.isEnabled = !active

        views.joinAsGuest.isWorking = active
        views.joinAsGuest.isEnabled = !active
    }

    /**
     * Non-dismissing errors unlock the buttons instead. Text takes precedence over the resource,
     * and a generic string is used when both are null. No alert is shown if the activity is gone.
     */
    override fun showErrorAlert(errorResId: Int?, errorText: String?, dismissDialog: Boolean) {
        if (dismissDialog) {
            dismissAllowingStateLoss()
        } else {
            showProgress(false)
        }

        activity?.also {
            when {
                errorText != null -> ServiceAlertDialog.show(it, errorText)
                errorResId != null -> ServiceAlertDialog.show(it, errorResId)
                else -> ServiceAlertDialog.show(it, R.string.flip_error)
            }
        }
    }

    /**
     * Shows the message inline under the fields and keeps the dialog open.
     */
    private fun showErrorHint(errorResId: Int) {
        showProgress(false)

        views.error.setText(errorResId)
        views.error.isVisible = true
    }

    override fun getTheme(): Int {
        return R.style.AppNew_BottomSheetDialog_WithEdit
    }

    companion object {
        /**
         * Key under which withUrl stores the link and onCreateDialog reads it back.
         */
        private const val ARG_VIDEOCONF_URL = "arg1"

        fun new_(url: String): DialogFragment = UseLinkDialog().withUrl(url)
    }
}
