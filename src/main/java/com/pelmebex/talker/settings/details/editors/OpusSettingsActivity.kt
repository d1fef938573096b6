/*
 * Shows the Opus codec settings in a settings page and writes edited values back. Fields are
 * filled from the stored settings, and leaving any text field validates all four number fields.
 * Saving validates again, builds a new settings object from the fields and compares it with the
 * stored one. Only a changed object is stored, and then the SIP codecs are reapplied after the
 * base save.
 */
package com.pelmebex.talker.settings.details.editors

import android.widget.EditText
import com.pelmebex.talker.CallService
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ActivityOpusSettingsBinding
import ellevio.messenger.AppSettings.OpusSettings
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.utils.configureBackNavigation

class OpusSettingsActivity : BaseSettingsPageActivity() {
    override val settingsName = R.string.settings_sip_opus

    private lateinit var binding: ActivityOpusSettingsBinding

    override fun inflateSettings() {
        binding = ActivityOpusSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        adjustActivityInsets(
            StatusStyle.dark,
            topBound = binding.toolbar,
            bottomBound = binding.content,
            navigationBarStyle = NavigationStyle.light
        )
        binding.toolbar.configureBackNavigation(this)

        val opusSettings = settings.opusSettings

        with(binding) {
            cbrSwitch.state = opusSettings.cbr
            complexityEdit.setValue(opusSettings.complexity)
            bitrateEdit.setValue(opusSettings.bitrate)
            sampleRateEdit.setValue(opusSettings.sampleRate)
            lossEdit.setValue(opusSettings.expectedPacketLoss)
        }
    }

    /**
     * Fills the field and attaches a focus-loss listener. The listener checks all four number
     * fields, not only this one.
     */
    private fun EditText.setValue(value: Int) {
        setText(value.toString())
        setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) return@setOnFocusChangeListener
            validate()
        }
    }

    // Replaces a non-numeric or rejected value with the default one.
    private fun EditText.validate(defaultValue: Int, validator: (Int) -> Boolean) {
        // Non-integer text, including empty text, is replaced with the default straight away.
        val currentValue = text.toString().toIntOrNull() ?: run {
            setText(defaultValue.toString())
            return
        }
        if (validator(currentValue)) return
        setText(defaultValue.toString())
    }

    private fun validate() {
        binding.complexityEdit.validate(5) { it in 0..10 }
        // Zero is allowed as well as 6000..48000, so for example 5000 becomes 0.
        binding.bitrateEdit.validate(0) { it in 6000..48000 || it == 0 }
        // For example, 44100 is not in the list, so it is reset to 48000.
        binding.sampleRateEdit.validate(48000) { it in SUPPORTED_SAMPLE_RATES }
        binding.lossEdit.validate(5) { it in 0..20 }
    }

    override fun saveSettings() {
        // Runs before the fields are read, so out-of-range text is replaced with defaults first.
        validate()
        val currentSettings = settings.opusSettings
        val newSettings = applyOpusSettings(currentSettings)
        // Decides whether the codecs need to be applied again. Unchanged values only run the base
        // save.
        val hasChanged = currentSettings != newSettings

        if (!hasChanged) super.saveSettings()
        else {
            // Stored before the base save and before applySipCodecs runs, so both act on the new
            // values.
            settings.opusSettings = newSettings
            super.saveSettings()
            CallService.applySipCodecs()
        }
    }

    private fun applyOpusSettings(opusSettings: OpusSettings): OpusSettings {
        // Falls back to the stored value when the text is not an integer.
        val complexity = binding.complexityEdit.text.toString().toIntOrNull() ?: opusSettings.complexity
        val cbr = binding.cbrSwitch.state
        val bitrate = binding.bitrateEdit.text.toString().toIntOrNull() ?: opusSettings.bitrate
        val sampleRate = binding.sampleRateEdit.text.toString().toIntOrNull() ?: opusSettings.sampleRate
        val expectedPacketLoss =
            binding.lossEdit.text.toString().toIntOrNull() ?: opusSettings.expectedPacketLoss

        return OpusSettings(complexity, cbr, bitrate, sampleRate, expectedPacketLoss)
    }

    companion object {
        /**
         * Only these rates pass the sample-rate check.
         */
        private val SUPPORTED_SAMPLE_RATES = intArrayOf(8000, 12000, 16000, 24000, 48000)
    }
}
