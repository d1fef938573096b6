/*
 * Reads and sets the volume and reads the peak level of a native audio device. Each access borrows
 * the handle, and reads return 0 when no handle exists.
 */
package com.pelmebex.sip.impl

import com.pelmebex.sip.IAudioDevice

internal open class AudioDevice protected constructor(ptr: Long) : Device(ptr),
    IAudioDevice {
    override var volumeLevel: Double
        get() =
        ownRef().takeIf { it != 0L }?.let { ptr ->
            try {
                MangoSIP.IAudioDevice_GetVolumeLevel(ptr)
            } finally {
                unownRef(ptr)
            }
        } ?: 0.0

        set(level) {
        // When the handle is 0, the new level is dropped and not stored anywhere.
        ownRef().takeIf { it != 0L }?.let { ptr ->
            try {
                MangoSIP.IAudioDevice_SetVolumeLevel(ptr, level)
            } finally {
                unownRef(ptr)
            }
        }
    }

    override val peakLevel: Int get() =
        ownRef().takeIf { it != 0L }?.let { ptr ->
            try {
                MangoSIP.IAudioDevice_GetPeakLevel(ptr)
            } finally {
                unownRef(ptr)
            }
        } ?: 0
}
