/*
 * Builds the call settings page: two gain sliders, links to the codec, SIP and SIP quality editor
 * screens, and toggles for echo cancellation and keep-alive, grouped by separators. Gain changes
 * are stored in settings.calls and passed to CallService at once. Toggle changes go into
 * settings.sip and are persisted through the hosting MasterDetailSettings activity's saveSettings.
 * Turning keep-alive on goes through confirmAndApply, which shows a confirmation dialog first,
 * while turning it off applies straight away. Each editor link starts its activity with its title
 * string resource passed as the "titleResource" extra.
 */
package com.pelmebex.talker.settings.details

import android.content.Intent
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.pelmebex.talker.App
import com.pelmebex.talker.CallService
import com.pelmebex.talker.R
import com.pelmebex.talker.settings.MasterDetailSettings
import com.pelmebex.talker.settings.details.editors.CodecsActivity
import com.pelmebex.talker.settings.details.editors.SipActivity
import com.pelmebex.talker.settings.details.editors.SipQualityActivity
import ellevio.getConfig
import ellevio.ui.dialogs.getLogged
import ellevio.ui.dsl.*
import ellevio.ui.helpers.dip
import ellevio.utils.createThemedDangerYesNo

class CallsFragment : SettingsPage() {
    override val titleResId: Int = R.string.settings_calls

    override fun inflateSettings(parent: ViewGroup) {
        // The host activity must be a MasterDetailSettings; otherwise the method returns before
        // adding any row, and the page stays empty.
        val masterSettings = activity as? MasterDetailSettings ?: return

        parent {
            seekBar {
                titleResource = R.string.settings_calls_volume_level
                valueResource = R.string.settings_calls_volume_level_value
                iconResource = R.drawable.settings_icon_mic
                min = 50
                max = 500
                // The slider starts from the stored mic gain and is limited to 50..500. Each move
                // writes the new value back and hands it to CallService right away.
                value = settings.calls.micGain
                dividerVisible = true
                onChanged {
                    settings.calls.micGain = it.value
                    CallService.setMicGain(settings.calls.micGain)
                }
            }

            seekBar {
                titleResource = R.string.settings_calls_speaker_volume
                valueResource = R.string.settings_calls_volume_level_value
                iconResource = R.drawable.settings_icon_speaker
                min = 50
                // Speaker gain has a lower upper bound of 300 but shares its value format string
                // with the mic slider.
                max = 300
                value = settings.calls.speakerGain
                dividerVisible = true
                onChanged {
                    settings.calls.speakerGain = it.value
                    CallService.setSpeakerGain(settings.calls.speakerGain)
                }
            }

            separator {
                type = SeparatorOption.Type.Middle
                thickness = context.dip(8)
            }

            reference {
                titleResource = R.string.telephony_codecs
                dividerHasPadding = false
                onClicked {
                    // Each editor screen receives the same title as its row, as an Int extra under
                    // "titleResource".
                    context.startActivity(Intent(context, CodecsActivity::class.java).apply {
                        putExtra("titleResource", R.string.telephony_codecs)
                    })
                }
                dividerVisible = true
            }

            reference {
                titleResource = R.string.settings_sip
                dividerHasPadding = false
                onClicked {
                    context.startActivity(Intent(context, SipActivity::class.java).apply {
                        putExtra("titleResource", R.string.settings_sip)
                    })
                }
                dividerVisible = true
            }

            toggle {
                titleResource = R.string.settings_calls_aec
                state = settings.sip.enableAec
                dividerVisible = true
                onChanged {
                    settings.sip.enableAec = it
                    // Echo cancellation is written to settings.sip and persisted immediately
                    // through the host activity.
                    masterSettings.saveSettings(false)
                }
            }

            separator {
                type = SeparatorOption.Type.Middle
                thickness = context.dip(8)
            }

            reference {
                titleResource = R.string.settings_sip_quality
                dividerHasPadding = false
                onClicked {
                    context.startActivity(Intent(context, SipQualityActivity::class.java).apply {
                        putExtra("titleResource", R.string.settings_sip_quality)
                    })
                }
                dividerVisible = true
            }

            separator {
                type = SeparatorOption.Type.Middle
                thickness = context.dip(8)
            }

            toggle {
                titleResource = R.string.settings_calls_keepalive
                summaryResource = R.string.settings_calls_keepalive_description
                state = settings.sip.keepAlive
                dividerVisible = true
                onChanged {
                    // `it` is the new toggle state and also serves as shouldConfirm. Switching on
                    // shows the dialog and runs the block only on Enable; switching off runs it at
                    // once.
                    confirmAndApply(this, it) {
                        settings.sip.keepAlive = it
                        masterSettings.saveSettings(false)
                        // This flag is set on every applied change, on or off, so the config
                        // records that the keep-alive value came from the user.
                        getConfig().serverToggles.sipKeepAliveByUser = true
                    }
                }
            }

            separator {
                type = SeparatorOption.Type.Last
                thickness = context.dip(8)
            }
        }
    }

    private fun applyKeepAlive(enabled: Boolean) {
        val masterSettings = activity as? MasterDetailSettings ?: return
        settings.sip.keepAlive = enabled
        masterSettings.saveSettings(false)
        getConfig().serverToggles.sipKeepAliveByUser = true
    }

    // Asks before applying; cancelling switches the option back off.
    private fun confirmAndApply(option: SwitchOption, shouldConfirm: Boolean, apply: () -> Unit) {
        // Turning the option off needs no dialog, and the block runs synchronously.
        if (!shouldConfirm) {
            apply()
            return
        }
        // The message text is fixed to the keep-alive confirmation string.
        AlertDialog.Builder(option.context).getLogged()
            .setMessage(App.resources.getString(R.string.settings_calls_keepalive_confirm))
            .setNegativeButton(R.string.btn_cancel) { dialog, _ ->
                dialog.dismiss()
                // The switch already shows on while the dialog is open, so it is reset here.
                // Settings stay unchanged because apply never runs.
                option.state = false
            }.setPositiveButton(R.string.action_enable) { dialog, _ ->
                dialog.dismiss()
                // Only the Enable button commits the change to settings.
                apply()
            }.createThemedDangerYesNo().show()
    }
}
