// Stand-in for the conferencing SDK (TrueConf, not served by any registry): activity kinds, run config
// and device presets.
package com.vc.model

import android.content.Context
import com.vc.hwlib.DevicePreset

class ActivitySwitcher {
    enum class ActivityType { CALL, PERMISSIONS }
}

class RunConfig(val context: Context?)

object JsonDeviceDataParser {
    /** The stand-in knows no device tables, so every device gets the default preset. */
    @JvmStatic
    fun fillPresetData(context: Context?) = DevicePreset()
}
