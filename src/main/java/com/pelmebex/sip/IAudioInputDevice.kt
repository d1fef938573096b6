package com.pelmebex.sip

/**
 * Audio input device (typically microphone)
 */
interface IAudioInputDevice : IAudioDevice
