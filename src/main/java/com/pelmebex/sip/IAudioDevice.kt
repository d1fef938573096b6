/*
 * An audio device with a settable volume level and a read-only peak level.
 */
package com.pelmebex.sip

interface IAudioDevice : IDevice {
    var volumeLevel: Double

    val peakLevel: Int
}
