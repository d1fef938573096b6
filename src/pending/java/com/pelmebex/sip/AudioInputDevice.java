/*
 * Input-side AudioDevice that only passes its native handle up.
 */
package com.pelmebex.sip;

class AudioInputDevice extends AudioDevice implements IAudioInputDevice {
    protected AudioInputDevice(long pThis) {
        super(pThis);
    }
}
