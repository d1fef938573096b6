/*
 * Builds a page of video-call settings inside a MasterDetailSettings host, reading the host's
 * settings and saving after each change. The ARG_IN_CALL argument, set by newInstance, selects
 * in-call mode, which hides the global video switch and its hint and uses a spacing-free first
 * separator. The effects row opens CameraEffectSettingsActivity through effectPicker, and
 * returning from it makes the host reload settings. The noise suppression switch maps to an int
 * setting and is pushed to any active call.
 */
package com.pelmebex.talker.settings.details

import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import com.pelmebex.talker.R
import com.pelmebex.talker.settings.MasterDetailSettings
import ellevio.mango.vkcalls.VideoCalls
import ellevio.singletons.Metrica
import ellevio.ui.dsl.SeparatorOption
import ellevio.ui.dsl.separatorOption
import ellevio.ui.dsl.switchOption
import ellevio.ui.dsl.textOption
import ellevio.ui.dsl.valueOption
import ellevio.utils.dpToPx
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class VideoCallsFragment : SettingsPage() {

    private val videoCalls: VideoCalls = Injekt.get()

    override val titleResId: Int = R.string.settings_videocalls

    /**
     * Registered at construction, as AndroidX requires before the fragment starts; the reload runs
     * whatever result code comes back.
     */
    private val effectPicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        (activity as? MasterDetailSettings)?.reloadSettings()
    }

    override fun inflateSettings(parent: ViewGroup) {
        // Every option depends on the host's settings, so under any other host the page stays
        // empty.
        val activity = activity as? MasterDetailSettings ?: return
        val arguments = arguments
        // Missing arguments mean normal mode.
        val inCallMode = arguments?.getBoolean(ARG_IN_CALL) ?: false

        if (!inCallMode) {
            val enabled = activity.settings.sip.enableVideo
            parent.switchOption {
                titleResource = R.string.settings_videocalls_enabled
                state = enabled
                dividerVisible = true
            }.onChanged { value ->
                activity.settings.sip.enableVideo = value
                activity.saveSettings(false)
            }

            parent.textOption {
                summaryResource = R.string.settings_videocalls_hint
                dividerVisible = false
            }.setVerticalPadding(8.dpToPx(), 2.dpToPx())
        }

        val separatorType = if (inCallMode) {
            SeparatorOption.Type.NoSpacing
        } else {
            SeparatorOption.Type.First
        }

        parent.separatorOption {
            titleResource = R.string.videocall_video_settings
            type = separatorType
        }

        //Video effects
        parent.valueOption {
            titleResource = R.string.videocall_effects_settings_title
            dividerVisible = true
        }.onClicked {
            // Pending changes are saved before the effects screen opens.
            activity.saveSettings(false)
            effectPicker.launch(CameraEffectSettingsActivity.intent(parent.context))
        }

        //Audio settings
        parent.separatorOption {
            titleResource = R.string.videocall_audio_settings
            type = SeparatorOption.Type.First
        }

        // A stored value of 1 means off; any other value, such as 0 or 2, shows the switch as on.
        val suppressionEnabled = activity.settings.calls.noiseSuppression != 1

        parent.switchOption {
            titleResource = R.string.videocall_noise_suppression
            state = suppressionEnabled
            dividerVisible = true
        }.onChanged { value ->
            applyNoiseSuppression(value)
        }
    }

    private fun applyNoiseSuppression(value: Boolean) {
        val activity = activity
        if (activity is MasterDetailSettings) {
            // Only 0 or 1 is written back, so a stored 2 becomes 0 or 1 on the first toggle.
            activity.settings.calls.noiseSuppression = if(value) 0 else 1
            activity.saveSettings(false)
            if (!value) {
                // Only switching suppression off is reported.
                Metrica.reportEvent(Metrica.Events.VCS_NOISE_SUPPRESSION_OFF)
            }
            // The new value is saved first, then applied to the ongoing call; with no active call
            // nothing more happens.
            videoCalls.activeCall?.applyNoiseSuppression()
        }
    }

    companion object {
        const val ARG_IN_CALL = "arg1"

        fun newInstance(inCallMode: Boolean): VideoCallsFragment {
            return VideoCallsFragment().apply {
                arguments { putBoolean(ARG_IN_CALL, inCallMode) }
            }
        }
    }
}
