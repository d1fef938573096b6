/*
 * Exposes an audio device's volume and peak level by forwarding each call, with the native handle
 * from getPthis() and this object, to the matching MangoSIP function.
 */
package com.pelmebex.sip;

class AudioDevice extends Device implements IAudioDevice {

    protected AudioDevice(long pThis) {
        super(pThis);
    }

    @Override
    public double getVolumeLevel() {
        return MangoSIP.IAudioDevice_GetVolumeLevel(getPthis(), this);
    }

    @Override
    public void setVolumeLevel(double dblLevel) {
        MangoSIP.IAudioDevice_SetVolumeLevel(getPthis(), this, dblLevel);
    }

    @Override
    public int getPeakLevel() {
        return MangoSIP.IAudioDevice_GetPeakLevel(getPthis(), this);
    }
}
