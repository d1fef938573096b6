/*
 * Shows a bottom sheet that lets the user start or join a video call tied to a chat, with a selfie
 * preview that supplies the microphone and camera choices. The companion functions choose which
 * arguments to pass: an existing session, the chat's saved link, or only the chat id.
 * `onCreateDialog` reads those arguments once and sets the button labels and visibility. Tapping a
 * button runs `makeCall`, which finds or creates a join URL and extracts its access key. It then
 * reuses or rejects an already active call, sends invites, and joins, with progress callbacks that
 * feed a Sentry draft and either dismiss the sheet or report the error.
 */
package com.pelmebex.talker.main.details.videocalls

import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ConferencesMakeCallDialogBinding
import ellevio.api.myAccount
import ellevio.errors.VideoCallsApiException
import ellevio.errors.uiString
import ellevio.messenger.Chat
import ellevio.messenger.ChatStorage
import ellevio.messenger.ChatType
import ellevio.messenger.Chatting
import ellevio.messenger.abonentIdFromAccount
import ellevio.mango.vkcalls.ChatVideoSessions
import ellevio.mango.vkcalls.JoinParameters
import ellevio.mango.vkcalls.VideoCallProgress
import ellevio.mango.vkcalls.VideoCalls
import ellevio.sentry.actions.SentryVkVideoCall
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.singletons.Metrica
import ellevio.ui.dialogs.ServiceAlertDialog
import ellevio.utils.CoroutineOperation
import ellevio.utils.ONCE_CLICK_TIMEOUT
import ellevio.utils.currentStackTrace
import ellevio.utils.hideKeyboard
import ellevio.utils.isInternetAvailable
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView
import ellevio.utils.showWhenResumed
import ellevio.utils.supportsVideo
import ellevio.utils.supportsVideoInChat
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class VideoCallInChatDialog : BottomSheetDialogFragment() {
    private val chatting: Chatting = Injekt.get()
    private val videoCalls: VideoCalls = Injekt.get()
    private val chats: ChatStorage = Injekt.get()
    /**
     * Runs the body of `makeCall` as a coroutine on the main thread.
     */
    private var pendingRequest = CoroutineOperation()

    /**
     * Set from the fragment arguments in `onCreateDialog`; each stays null when its argument is
     * absent, and `makeCall` reads them later.
     */
    private var chatId: String? = null
    private var joinUrl: String? = null
    private var sessionId: String? = null
    private lateinit var views: ConferencesMakeCallDialogBinding
    /**
     * Internal so `SelfieView` can call back into this dialog; its `micOn`, `cameraOn` and `front`
     * values become the join options.
     */
    internal lateinit var selfieView: SelfieView

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        views = ConferencesMakeCallDialogBinding.inflate(layoutInflater)
        // Created here, so `onDismiss` and `onConfigurationChanged` depend on `onCreateDialog`
        // having run first.
        selfieView = SelfieView(views.selfieView, this)

        arguments?.let {
            chatId = it.getString(ARG_CHAT_ID)
            joinUrl = it.getString(ARG_JOIN_URL)
            sessionId = it.getString(ARG_JOIN_SESSION)
        }

        // May be null when the chat id is missing or not stored; every later use of `chat` is
        // null-guarded.
        val chat = chats[chatId ?: ""]

        // The debounce uses shared global fields, so a second tap on the same button within
        // `ONCE_CLICK_TIMEOUT` is dropped. A tap on the other button has a different identity hash
        // and still goes through. For example, with a timeout of 500 ms, a tap at 1000 ms and
        // another at 1400 ms on join runs `makeCall` once.
        views.join.setOnClickListener { view ->
            // ignore a repeated tap on the same view within the click timeout
            val id = System.identityHashCode(view)
            if (setOnClickOnceListener_lastView == id &&
                SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT
            ) return@setOnClickListener
            setOnClickOnceListener_lastView = id
            setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
            makeCall(false)
        }
        views.invite.setOnClickListener { view ->
            // ignore a repeated tap on the same view within the click timeout
            val id = System.identityHashCode(view)
            if (setOnClickOnceListener_lastView == id &&
                SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT
            ) return@setOnClickListener
            setOnClickOnceListener_lastView = id
            setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
            makeCall(true)
        }

        // With a session id, only the join button shows, with the link label. With a link but no
        // session, invite shows only for a group chat whose saved link equals this link. With only
        // a chat id, invite shows for any group chat. With nothing, the sheet closes.
        if (sessionId != null) {
            // A session without a URL is logged as an unexpected state, but the dialog still
            // opens.
            if (joinUrl.isNullOrEmpty()) Log.wtf("check", currentStackTrace)
            views.join.setText(R.string.conferences_use_link_action)
            views.invite.visibility = View.GONE
        } else {
            if (!joinUrl.isNullOrEmpty()) {
                views.join.setText(R.string.conferences_make_call_action)
                if (chat?.type == ChatType.GROUP_CHAT && chat.vksLink == joinUrl) {
                    views.invite.visibility = View.VISIBLE
                } else {
                    views.invite.visibility = View.GONE
                }
            } else if (chatId.isNullOrEmpty()) {
                // Returns before `setContentView`, so the dismissed dialog never gets the layout.
                dismiss()
                return dialog
            } else { // joinUrl is null or empty
                views.join.setText(R.string.conferences_make_call_action)
                if (chat?.type == ChatType.GROUP_CHAT) {
                    views.invite.visibility = View.VISIBLE
                } else {
                    views.invite.visibility = View.GONE
                }
            }
        }

        dialog.setContentView(views.root)
        (dialog as? BottomSheetDialog)?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED
        selfieView.onConfigurationChanged()

        return dialog
    }

    /**
     * Releases the preview before the fragment finishes dismissing.
     */
    override fun onDismiss(dialog: DialogInterface) {
        selfieView.release()
        views.root.hideKeyboard()
        super.onDismiss(dialog)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        selfieView.onConfigurationChanged()
    }

    override fun getTheme(): Int = R.style.AppNew_BottomSheetDialog

    /**
     * Disabling both buttons while busy keeps another tap from starting a second join during the
     * request.
     */
    internal fun showProgress(busy: Boolean) {
        views.join.isWorking = busy
        views.join.isEnabled = !busy
        views.invite.isWorking = busy
        views.invite.isEnabled = !busy
    }

    /**
     * With `close` the sheet is dismissed; otherwise the buttons are re-enabled so the user can
     * retry. The alert text is chosen in this order: explicit text, then resource, then the
     * generic error string.
     */
    private fun showErrorAlert(
        @StringRes errorResId: Int? = null,
        errorText: String? = null,
        close: Boolean = false
    ) {
        if (close) dismissAllowingStateLoss()
        else showProgress(false)

        activity?.run {
            if (errorText != null) {
                ServiceAlertDialog.show(this, errorText)
            } else if (errorResId != null) {
                ServiceAlertDialog.show(this, errorResId)
            } else {
                ServiceAlertDialog.show(this, R.string.flip_error)
            }
        }
    }

    private fun makeCall(invite: Boolean) {
        pendingRequest.launchOnMain lit@{
            // If the fragment is no longer attached, the tap does nothing.
            val ctx = context ?: return@lit
            if (!ctx.isInternetAvailable()) {
                ServiceAlertDialog.show(ctx, R.string.error_no_internet_connection)
                return@lit
            }
            showProgress(true)
            try {
                val chat: Chat? = chats[chatId ?: ""]
                // A non-empty stored link wins. Otherwise a group chat that supports video gets a
                // new link from `chatting`, and any other chat gets a standalone URL from
                // `videoCalls`.
                val joinUrlToUse = joinUrl?.takeIf { it.isNotEmpty() } ?: run {
                    if (chatId == null) Log.wtf("check", currentStackTrace)
                    chatId ?: return@lit
                    val chatOptions = chat?.chatOptions
                    val newJoinUrl =
                        if (chat != null && chat.type == ChatType.GROUP_CHAT &&
                            chatOptions != null && supportsVideoInChat(chat.type, chatOptions)
                        ) {
                            chatting.newVksLinkForChat(chat.chatId)
                        } else {
                            videoCalls.createJoinUrl()
                        }
                    // An empty URL becomes an `UnknownException` with code -5. The catch below
                    // routes it to `onError`, which shows its `uiString` and keeps the sheet open.
                    if (newJoinUrl.isEmpty()) {
                        throw VideoCallsApiException.UnknownException(
                            -5,
                            "empty join url"
                        )
                    }
                    newJoinUrl
                }
                val accessKey = VideoCalls.accessKeyFromJoinUrl(joinUrlToUse)
                    ?: return@lit showErrorAlert(errorText = "accessKey not found")
                // Only one call may run. A matching key, plus a matching session if one was
                // requested, brings the running call's UI forward and closes the sheet. Any other
                // active call produces the "only one call" alert.
                videoCalls.activeCall?.let {
                    if (it.parameters.callId.accessKey == accessKey &&
                        (sessionId == null || it.parameters.callId.sessionId == sessionId)
                    ) {
                        it.ui.show(ctx)
                        dismissAllowingStateLoss()
                    } else {
                        showErrorAlert(
                            R.string.videocall_only_one_call_allowed)
                    }
                    return@lit
                }
                // A visible invite button marks the group-chat variant, which is the only case
                // that reports a metric.
                if (views.invite.visibility == View.VISIBLE) {
                    Metrica.reportEvent(
                        if (invite) Metrica.Events.VCS_GROUPCHAT_START_INVITE
                        else Metrica.Events.VCS_GROUPCHAT_START_JOIN
                    )
                }
                // Inviting from a group sends to every member except the own account, skipping
                // accounts with no abonent id. With a private or unknown chat, the chat id itself
                // is converted to one abonent id, and nothing is sent if that conversion yields
                // null. A group chat joined with `invite` false sends no invites.
                if (invite && chat != null && chat.type == ChatType.GROUP_CHAT) {
                    videoCalls.invite(accessKey, null,
                        chat.members.orEmpty().mapNotNull {
                            if (it.account == myAccount) null
                            else it.account.abonentIdFromAccount
                        })
                } else if (chat == null || chat.type == ChatType.PRIVATE_CHAT) {
                    chatId?.let { id ->
                        id.abonentIdFromAccount?.let { abonentId ->
                            videoCalls.invite(accessKey, null, listOf(abonentId))
                        }
                    }
                }
                // Snapshot of the preview state at tap time; `onUpdateParameters` later replaces
                // these values with the current ones.
                val parameters = JoinParameters.Options(
                    false,
                    accessKey,
                    sessionId,
                    null,
                    selfieView.micOn,
                    selfieView.cameraOn,
                    selfieView.front,
                )
                // The draft is looked up or created by access key and session, so repeated
                // attempts for the same call share one draft.
                val sentryDraft = SentryVkVideoCall.getOrNewDraft(
                    parameters.accessKey,
                    parameters.sessionIdToJoin,
                    Clock.utc()
                )
                videoCalls.join(ctx, lifecycle, parameters, object : VideoCallProgress {
                    override fun onStart(options: JoinParameters.Options) {
                        sentryDraft.startPrepare(
                            SentryVkVideoCall.JoinMethod.Chat,
                            Clock.utc()
                        )
                        showProgress(true)
                    }

                    // Returns a copy carrying the current toggles, so mic or camera changes made
                    // after the tap still apply to the join.
                    override fun onUpdateParameters(options: JoinParameters.Options) = options.copy(
                        micOn = selfieView.micOn,
                        cameraOn = selfieView.cameraOn,
                        frontCamera = selfieView.front,
                    )

                    override fun onDone(conference: JoinParameters) {
                        sentryDraft.endPrepare(null)
                        dismissAllowingStateLoss()
                    }

                    // The failure is recorded in the draft before the alert, so it is tracked even
                    // when the alert closes the sheet.
                    override fun onError(options: JoinParameters.Options, error: Throwable) {
                        sentryDraft.endPrepare(error)
                        this@VideoCallInChatDialog.onError(error)
                    }
                })
            } catch (e: Throwable) {
                onError(e)
            }
        }
    }

    internal fun onError(e: Throwable) {
        // These four API errors mean the call cannot go ahead, so the sheet closes. Other API
        // errors keep it open for a retry, and non-API errors get the generic text.
        when (e) {
            is VideoCallsApiException.ConferenceNotActive,
            is VideoCallsApiException.VideoSessionNotActive,
            is VideoCallsApiException.NotAvailableForProduct,
            is VideoCallsApiException.NotFound ->
                showErrorAlert(errorText = e.uiString(), close = true)
            is VideoCallsApiException -> showErrorAlert(errorText = e.uiString())
            else -> showErrorAlert()
        }
    }

    companion object {
        private const val TAG = "VideoCallInChatDialog"
        private const val ARG_CHAT_ID = "arg1"
        private const val ARG_JOIN_URL = "arg2"
        private const val ARG_JOIN_SESSION = "arg3"

        /**
         * A chat missing from storage is treated as a private chat with this id. If video is
         * unsupported, the call is logged and nothing opens. Otherwise an existing session is
         * joined, then the chat's saved link, and only then the dialog opens with just the chat
         * id, so `makeCall` will create a URL.
         */
        fun makeCall(fragment: Fragment, chatId: String) {
            val chat = Injekt.get<ChatStorage>()[chatId]
                ?: Chat.EMPTY.copy(type = ChatType.PRIVATE_CHAT, chatId = chatId)
            if (!supportsVideoInChat(chat.type, chat.chatOptions)) {
                Log.w(TAG, "#makeCall vks is not supported in ${chat.chatId}")
                return
            }
            val chatVks = Injekt.get<ChatVideoSessions>()
            chatVks.getByChat(chat.chatId, chat.vksLink.orEmpty())?.let { session ->
                joinCall(fragment, chat.chatId, session.callId.joinUrl, session.callId.sessionId)
                return
            }
            chat.vksLink?.let { joinUrl ->
                joinCall(fragment, chat.chatId, joinUrl, null)
                return
            }
            VideoCallInChatDialog().apply {
                val args = arguments ?: Bundle().also { arguments = it }
                args.putString(ARG_CHAT_ID, chat.chatId)
            }.run { showWhenResumed(fragment.lifecycle, fragment.childFragmentManager, javaClass.name) }
        }

        /**
         * Returns false when video is unsupported. It also returns false when a session id is
         * given and the active call has that same session and URL; the running call's UI is shown
         * instead of a new dialog.
         */
        private fun canCall(
            fragment: Fragment,
            joinUrl: String,
            sessionId: String?
        ): Boolean {
            if (!supportsVideo()) {
                Log.w(TAG, "#joinCall vks is not supported")
                return false
            }
            if (sessionId != null) {
                val ctx = fragment.context
                val activeCall = Injekt.get<VideoCalls>().activeCall
                if (ctx != null && activeCall != null) {
                    val callId = activeCall.parameters.callId
                    if (callId.sessionId == sessionId && callId.joinUrl == joinUrl) {
                        activeCall.ui.show(ctx)
                        return false
                    }
                }
            }
            return true
        }

        /**
         * Passing the chat id lets `onCreateDialog` find the chat and decide whether to show
         * invite.
         */
        fun joinCall(
            fragment: Fragment,
            chatId: String,
            joinUrl: String,
            sessionId: String?
        ) {
            if (!canCall(fragment, joinUrl, sessionId)) return
            VideoCallInChatDialog().apply {
                val args = arguments ?: Bundle().also { arguments = it }
                args.putString(ARG_CHAT_ID, chatId)
                args.putString(ARG_JOIN_URL, joinUrl)
                args.putString(ARG_JOIN_SESSION, sessionId)
            }.run { showWhenResumed(fragment.lifecycle, fragment.childFragmentManager, javaClass.name) }
        }

        /**
         * Without a chat id, `chat` is null, so invite is hidden and `makeCall` sends no invites.
         */
        fun joinCall(
            fragment: Fragment,
            joinUrl: String,
            sessionId: String?
        ) {
            if (!canCall(fragment, joinUrl, sessionId)) return
            VideoCallInChatDialog().apply {
                val args = arguments ?: Bundle().also { arguments = it }
                args.putString(ARG_JOIN_URL, joinUrl)
                args.putString(ARG_JOIN_SESSION, sessionId)
            }.run { showWhenResumed(fragment.lifecycle, fragment.childFragmentManager, javaClass.name) }
        }
    }
}
