package com.pelmebex.sip

/**
 * Audio output device (typically speaker or headset)
 */
interface IAudioOutputDevice : IAudioDevice
