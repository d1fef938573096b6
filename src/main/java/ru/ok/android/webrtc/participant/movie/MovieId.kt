/*
 * Wraps a numeric movie id so that equality and hashing compare the id.
 */
package ru.ok.android.webrtc.participant.movie

data class MovieId(val id: Long)
