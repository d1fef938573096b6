/*
 * Contract for selecting the audio output route, deactivating routing, and setting audio focus and
 * the speakerphone.
 */
package com.pelmebex.sip;

public interface IAudioRouteManager {
    public enum Route {
        EARPIECE,
        WIRED_HEADSET,
        SPEAKER,
        BLUETOOTH
    }
    public void activate(Route route);
    public void deactivate();
    public void setAudioFocus(int val);
    public void setSpeakerOn(boolean on);
}
