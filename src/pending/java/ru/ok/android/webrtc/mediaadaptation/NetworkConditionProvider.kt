/*
 * Declares registration and removal of MediaAdaptation.EventListener observers.
 */
package ru.ok.android.webrtc.mediaadaptation

interface NetworkConditionProvider {
    fun addEventListener(listener: MediaAdaptation.EventListener)
    fun removeEventListener(listener: MediaAdaptation.EventListener)
}
