/*
 * Typed output-device variant; all behavior comes from AudioDevice.
 */
package com.pelmebex.sip.impl

import com.pelmebex.sip.IAudioOutputDevice

internal class AudioOutputDevice(
    ptr: Long
) : AudioDevice(ptr), IAudioOutputDevice
