/*
 * Typed input-device variant; all behavior comes from AudioDevice.
 */
package com.pelmebex.sip.impl

import com.pelmebex.sip.IAudioInputDevice

internal class AudioInputDevice(
    ptr: Long
) : AudioDevice(ptr), IAudioInputDevice
