/*
 * Output-side AudioDevice that only passes its native handle up.
 */
package com.pelmebex.sip;

class AudioOutputDevice extends AudioDevice implements IAudioOutputDevice {
    protected AudioOutputDevice(long pThis) {
        super(pThis);
    }
}
