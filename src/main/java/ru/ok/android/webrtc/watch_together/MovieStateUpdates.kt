/*
 * Wraps several per-track playback states; data class equality compares the whole list.
 */
package ru.ok.android.webrtc.watch_together

data class MovieStateUpdates(val updates: List<MovieStateUpdate>)
