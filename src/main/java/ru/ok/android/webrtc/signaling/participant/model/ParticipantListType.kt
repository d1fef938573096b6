/*
 * Three participant list kinds as plain enum constants carrying no data.
 */
package ru.ok.android.webrtc.signaling.participant.model

enum class ParticipantListType {
    GRID, SIDE, ADMIN
}
