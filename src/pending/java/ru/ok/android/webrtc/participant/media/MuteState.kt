/*
 * Pairs a mute event with the isForAll flag.
 */
package ru.ok.android.webrtc.participant.media

data class MuteState(val muteEvent: MuteEvent, val isForAll: Boolean)
