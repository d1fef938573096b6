package com.pelmebex.talker.main.details.videocalls

import android.app.Dialog
import android.os.Bundle

import androidx.core.content.ContextCompat
import androidx.core.view.isVisible

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.VideoCallMenuBinding

import ellevio.config
import ellevio.config.BuildType
import ellevio.messenger.ChatStorage
import ellevio.messenger.HistoryStorage
import ellevio.messenger.Profile
import ellevio.ui.elements.LoadingIndicatorDrawable
import ellevio.utils.setOnClickOnceListener
import ellevio.utils.TransitiveBoolean

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Диалог меню во время звонка
 */
class VideoCallMenuDialog : BottomSheetDialogFragment() {
    /**
     * These getters resolve through Injekt on every access, not once.
     */
    private val chatStorage: ChatStorage get() = Injekt.get()
    private val profile: Profile get() = Injekt.get()

    private var views: VideoCallMenuBinding? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Without a VideoCallActivity model, the bare dialog is returned: no content or handlers
        // are set, and views stays null, so updateUiState later does nothing.
        val model = (activity as? VideoCallActivity)?.model ?: return dialog

        val views = VideoCallMenuBinding.inflate(layoutInflater)

        this.views = views
        dialog.setContentView(views.root)
        // Each item dismisses the menu first, then calls the activity.
        views.changeCamera.setOnClickOnceListener {
            dismiss()
            (activity as? VideoCallActivity)?.changeCamera()
        }
        views.changeSpeaker.setOnClickOnceListener {
            dismiss()
            (activity as? VideoCallActivity)?.showSpeakerToggleMenu()
        }
        views.muteSpeaker.setOnClickListener {
            dismiss()
            (activity as? VideoCallActivity)?.toggleSpeaker()
        }
        views.settings.setOnClickListener {
            dismiss()
            (activity as? VideoCallActivity)?.openSettings()
        }
        views.record.setOnClickOnceListener {
            dismiss()
            (activity as? VideoCallActivity)?.toggleRecording()
        }
        views.screenShare.setOnClickOnceListener {
            dismiss()
            (activity as? VideoCallActivity)?.changeScreenSharing()
        }
        views.changeFullscreen.setOnClickOnceListener {
            dismiss()
            (activity as? VideoCallActivity)?.toggleFullScreen()
        }
        views.showParticipants.setOnClickOnceListener {
            dismiss()
            (activity as? VideoCallActivity)?.showParticipants()
        }

        // Чат показываем, только если у звонка есть чат и есть права на чат ВКС
        views.showChat.isVisible = !model.call.parameters.chatId.isNullOrEmpty() && profile.permissions.vksChatAccess
        views.showChat.setOnClickOnceListener {
            dismiss()
            (activity as? VideoCallActivity)?.showChat()
        }

        views.viewGrid.setOnClickOnceListener {
            dismiss()
            (activity as? VideoCallActivity)?.changeViewMode(ViewMode.GRID)
        }
        views.viewSpeaker.setOnClickOnceListener {
            dismiss()
            (activity as? VideoCallActivity)?.changeViewMode(ViewMode.FOCUSED)
        }

        // Debug tools are always hidden here. Plus adds 20 debug cards and minus removes one.
        views.debugTools.isVisible = false
        views.debugPlus.setOnClickListener {
            dismiss()
            (activity as? VideoCallActivity)?.model?.call?.participants?.let { it.debugCards += 20 }
        }
        views.debugMinus.setOnClickListener {
            dismiss()
            (activity as? VideoCallActivity)?.model?.call?.participants?.let { it.debugCards-- }
        }

        updateUiState()

        ((dialog as? BottomSheetDialog)?.behavior)?.apply {
            state = BottomSheetBehavior.STATE_EXPANDED
            skipCollapsed = true
        }

        return dialog
    }

    private fun updateUnread(info: HistoryStorage.UnreadInfo?) {
        // A null info or a count of zero or less clears the summary. Otherwise the plural follows
        // the count, e.g. 3 gives the form for 3 with "3" inserted.
        val unread = info?.count?.takeIf { it > 0 }
        views?.showChat?.summary =
            if (unread != null) {
                resources.getQuantityString(
                    R.plurals.chat_notification_summary_1,
                    unread,
                    unread,
                )
            } else null
    }

    override fun getTheme() = R.style.AppNew_BottomSheetDialog

    override fun onResume() {
        super.onResume()
        // The listener is attached only while resumed, so updates during a pause are missed.
        // updateUiState reads the current count through getUnreadInfo.
        chatStorage.addListener(chatsListener)
    }

    override fun onPause() {
        chatStorage.removeListener(chatsListener)
        super.onPause()
    }

    private val chatsListener = object : ChatStorage.Listener {
        override fun onChatUnreadUpdated(chatId: String, info: HistoryStorage.UnreadInfo) {
            val activity = activity as? VideoCallActivity ?: return
            val model = activity.model ?: return

            // Only updates for this call's chat are shown. When the call has no chat id, no update
            // matches.
            if (model.call.parameters.chatId == chatId) {
                updateUnread(info)
            }
        }
    }

    fun updateUiState() {
        val activity = activity as? VideoCallActivity ?: return
        val model = activity.model ?: return
        val views = views ?: return

        // Switching camera is only possible while the camera is on.
        views.changeCamera.isEnabled = model.call.isCameraOn

        views.changeSpeaker.run {
            val speaker = activity.audioMediator.devices.active
            title = resources.getString(R.string.videocall_change_speaker_fmt, speaker.name)
            iconResource = speaker.type.iconResId
        }

        views.muteSpeaker.run {
            isVisible = BuildType.devFeatures.vkVcs.newUI
            title = resources.getString(
                if (model.call.isSpeakerOn)
                    R.string.videocall_change_speaker_mute
                else
                    R.string.videocall_change_speaker_unmute
            )
            iconResource =
                if (model.call.isSpeakerOn)
                    R.drawable.icon_sound_none
                else
                    R.drawable.icon_sound_speaker
        }

        // Another participant is recording when recording is ON and the recorder's vkId differs
        // from our own participant id. In that case the item shows the start icon and the "is
        // recording" title, and it is disabled.
        val isRecordedByOtherParticipant = model.call.isRecording == TransitiveBoolean.ON &&
            model.call.isRecordingBy != null && model.call.isRecordingBy?.vkId != model.call.myParticipantId.id

        views.record.run {
            // Recording is hidden for guests or when the server toggle is off, but its state is
            // still filled in below.
            isVisible = config.serverToggles.canRecordVks && !model.call.parameters.options.isGuest

            iconDrawable = if (isRecordedByOtherParticipant) {
                ContextCompat.getDrawable(context, R.drawable.icon_start_record)
            } else {
                when (model.call.isRecording) {
                    TransitiveBoolean.TURNING_ON, TransitiveBoolean.TURNING_OFF -> {
                        progressDrawable()
                    }
                    TransitiveBoolean.ON -> {
                        ContextCompat.getDrawable(context, R.drawable.icon_stop_record)
                    }
                    TransitiveBoolean.OFF -> {
                        ContextCompat.getDrawable(context, R.drawable.icon_start_record)
                    }
                }
            }
            titleResource = if (isRecordedByOtherParticipant) {
                R.string.videocall_is_recording
            } else {
                when (model.call.isRecording) {
                    // During a transition the title names the action already requested: TURNING_ON
                    // keeps "start", TURNING_OFF keeps "stop". The icon becomes a spinner instead.
                    TransitiveBoolean.TURNING_ON, TransitiveBoolean.OFF -> {
                        R.string.videocall_start_recording
                    }
                    TransitiveBoolean.TURNING_OFF, TransitiveBoolean.ON -> {
                        R.string.videocall_stop_recording
                    }
                }
            }
            // The item is disabled while recording is TURNING_ON or TURNING_OFF, so recording
            // cannot be toggled again mid-transition.
            isEnabled = if (isRecordedByOtherParticipant) {
                false
            } else {
                when (model.call.isRecording) {
                    TransitiveBoolean.TURNING_ON, TransitiveBoolean.TURNING_OFF -> false
                    TransitiveBoolean.ON, TransitiveBoolean.OFF -> true
                }
            }
        }

        views.screenShare.run {
            titleResource = if (activity.modelSharingScreen) {
                R.string.videocall_stop_screen_sharing
            } else {
                R.string.videocall_start_screen_sharing
            }
        }

        views.viewGrid.checkedIcon.setImageResource(
            (activity.modelViewMode == ViewMode.GRID).checkmarkResourceOrNull()
        )
        views.viewSpeaker.checkedIcon.setImageResource(
            (activity.modelViewMode == ViewMode.FOCUSED).checkmarkResourceOrNull()
        )

        // With no chat id, the chat summary is left untouched.
        model.call.parameters.chatId?.let { chatId ->
            updateUnread(chatStorage.getUnreadInfo(chatId))
        }

        // В новом интерфейсе в пункте меню показывается число участников
        if (BuildType.devFeatures.vkVcs.newUI) {
            // The title is the participants string, ": " and the count, e.g. 4 participants gives
            // "…: 4".
            views.showParticipants.title = getString(R.string.videocall_participants) + ": " + model.call.participants.all.size
        }
    }

    private fun progressDrawable(): LoadingIndicatorDrawable {
        val progress = LoadingIndicatorDrawable()
        progress.strokeWidth = resources.getDimension(R.dimen.toolbar_indicator_stroke)
        progress.strokeColor = ContextCompat.getColor(requireContext(), R.color.material_progress_color_dark)
        val sizePx = resources.getDimensionPixelSize(R.dimen.toolbar_indicator_size)
        // The spinner is a sizePx square, and its bounds match so it draws at that size. start()
        // runs the animation at once.
        progress.setIntrinsicSize(sizePx, sizePx, 0, 0, 0, 0)
        progress.setBounds(0, 0, sizePx, sizePx)
        progress.start()
        return progress
    }

    /**
     * This always returns a drawable: checked for true, unchecked for false.
     */
    private fun Boolean.checkmarkResourceOrNull() = when (this) {
        false -> R.drawable.radio_button_unchecked
        true -> R.drawable.radio_button_checked
    }
}
