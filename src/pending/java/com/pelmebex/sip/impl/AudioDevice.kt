package com.pelmebex.sip.impl

import com.pelmebex.sip.IAudioDevice

internal open class AudioDevice protected constructor(ptr: Long) : Device(ptr),
    IAudioDevice {
    /**
     * Returns 0.0 when there is no native device.
     */
    override fun getVolumeLevel(): Double =
        ownRef().takeIf { it != 0L }?.let { ptr ->
            try {
                MangoSIP.IAudioDevice_GetVolumeLevel(ptr)
            } finally {
                unownRef(ptr)
            }
        } ?: 0.0

    /**
     * Ignored when there is no native device.
     */
    override fun setVolumeLevel(level: Double) {
        ownRef().takeIf { it != 0L }?.let { ptr ->
            try {
                MangoSIP.IAudioDevice_SetVolumeLevel(ptr, level)
            } finally {
                unownRef(ptr)
            }
        }
    }

    /**
     * Returns 0 when there is no native device.
     */
    override fun getPeakLevel(): Int =
        ownRef().takeIf { it != 0L }?.let { ptr ->
            try {
                MangoSIP.IAudioDevice_GetPeakLevel(ptr)
            } finally {
                unownRef(ptr)
            }
        } ?: 0
}
