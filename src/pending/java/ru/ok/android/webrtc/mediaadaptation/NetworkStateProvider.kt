/*
 * Declares listener registration for network-state updates plus a release hook.
 */
package ru.ok.android.webrtc.mediaadaptation

interface NetworkStateProvider {
    fun addListener(listener: NetworkStateListener)
    fun removeListener(listener: NetworkStateListener)

    fun release()
}
