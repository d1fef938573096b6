/*
 * Connects the chat screen's voice record panel to a VoiceRecorder. Panel callbacks start and stop
 * recording, and recorder callbacks update the panel's timer and state. show() locks screen
 * orientation. Both stop paths, send and dismiss, unlock it, drop the recorder and ask the
 * delegate to refresh layout and focus. Recording starts only once RECORD_AUDIO is granted, and a
 * finished recording reaches onSend only if its file exists and is long enough.
 */
package com.pelmebex.talker.main.details.chat

import android.Manifest
import android.content.Context
import android.content.pm.ActivityInfo
import android.view.MotionEvent
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import com.pelmebex.talker.App
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.FragmentChatBinding
import com.pelmebex.talker.main.details.chat.media.VoiceRecordPanel
import com.pelmebex.talker.main.details.chat.media.VoiceRecorder
import java.io.File
import ellevio.singletons.Metrica
import ellevio.singletons.PermissionUtils
import ellevio.ui.dialogs.getLogged
import ellevio.utils.createThemedYesNo
import ellevio.utils.getFileDuration
import ellevio.utils.hasPermission

class VoiceRecordFragment(fragmentView: FragmentChatBinding, private val delegate: MessageEditDelegate, private val onSend: (File, Long) -> Unit) {

  private val view = fragmentView.voiceRecordPanel
  private var voiceRecorder: VoiceRecorder? = null

  val isActive get() = view.isActive

  fun show() {
    view.show()
    // The orientation lock is released in onVoiceRecordStop.
    lockOrientation()
  }

  fun stop() {
    view.stop()
  }

  fun onTouchEvent(event: MotionEvent) = view.onTouchEvent(event)

  private fun lockOrientation() {
    delegate.fragment.activity?.also { a ->
      a.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
    }
  }

  private fun unlockOrientation() {
    delegate.fragment.activity?.also { a ->
      a.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
  }

  private fun sendVoiceMessage(recorder: VoiceRecorder) {
    val file = File(recorder.filename)
    val filename = file.absolutePath
    val duration = getFileDuration(filename)

    // A missing file, or a duration under 100 as reported by getFileDuration, means the recording
    // is dropped without calling onSend.
    if (file.exists() && duration >= 100)
      onSend(file, duration)
  }

  private val voiceRecorderListener = object : VoiceRecorder.Listener {
    override fun onStartRecording(recorder: VoiceRecorder) {
      view.setStartTime()
    }

    override fun onStopRecording(recorder: VoiceRecorder, filename: String, durationMs: Long) {
      view.stop(durationMs)
    }

    override fun onError(recorder: VoiceRecorder) {
      // Errors from a recorder that is no longer current are ignored. After a stop clears
      // voiceRecorder, a late error from the old recorder fails this check.
      if (recorder != voiceRecorder) return
      view.dismiss()
    }
  }

  private val voiceRecordPanelListener = object : VoiceRecordPanel.Listener {
    // Returns true only if the permission is already granted. Otherwise it either requests the
    // permission or offers a path to the app settings, and returns false, so the user must start
    // recording again after granting.
    private fun hasPermissions(): Boolean {
      val a = delegate.fragment.activity ?: return false
      val c: Context = a
      if (c.hasPermission(Manifest.permission.RECORD_AUDIO)) return true
      // The rationale check is false both on the very first request and after the user has chosen
      // not to be asked again. Here a false result leads to the settings dialog rather than a new
      // request.
      if(ActivityCompat.shouldShowRequestPermissionRationale(a, Manifest.permission.RECORD_AUDIO)) {
        delegate.requirePermission(Manifest.permission.RECORD_AUDIO, 0)
      } else {
        AlertDialog.Builder(c).getLogged()
            .setMessage(App.resources.getString(R.string.chat_recording_no_permissions))
            .setNegativeButton(R.string.btn_cancel) { dlg, _ -> dlg.dismiss() }
            .setPositiveButton(R.string.action_settings) { dlg, _ ->
              dlg.dismiss()
              PermissionUtils.showAppPermissions(a)
            }
            .createThemedYesNo().show()
      }
      return false
    }

    override fun onVoiceRecordStart() {
      if (!hasPermissions()) {
        view.dismiss()
        return
      }

      // An existing recorder is reused if one is still held. Otherwise a new one is created and
      // stored, so stop and onError can find it.
      val recorder = voiceRecorder ?: VoiceRecorder(
          view.context,
          voiceRecorderListener
      ).also { voiceRecorder = it }

      recorder.record(900000)
      Metrica.reportEvent(Metrica.Events.VOICE_RECORD)
    }

    private fun onVoiceRecordStop(sendRecord: Boolean) {
      unlockOrientation()

      // stop() runs before sendVoiceMessage so the file is finished before it is checked and sent.
      voiceRecorder?.also {
        it.stop()

        if (sendRecord) {
          sendVoiceMessage(it)
        } else {
          Metrica.reportEvent(Metrica.Events.VOICE_CANCEL)
        }
      }

      // Clearing the field makes the next start create a fresh recorder and makes onError ignore
      // this one.
      voiceRecorder = null

      delegate.updateLayout()
      delegate.updateFocus()
    }

    override fun onVoiceRecordSend() {
      onVoiceRecordStop(true)
    }

    override fun onVoiceRecordDismiss() {
      onVoiceRecordStop(false)
    }
  }

  init {
    // The listener is attached at construction, so panel events are handled before show() is ever
    // called.
    view.listener = voiceRecordPanelListener
  }
}
