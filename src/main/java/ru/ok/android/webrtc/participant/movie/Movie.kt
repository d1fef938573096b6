/*
 * Immutable movie record holding identifiers, title, source type, duration and thumbnail images.
 */
package ru.ok.android.webrtc.participant.movie

data class Movie(
    val movieId: MovieId,
    val externalMovieId: String,
    val title: String,
    val sourceType: MovieSourceType,
    val duration: MovieDuration,
    val thumbnail: MovieThumbnail,
)
