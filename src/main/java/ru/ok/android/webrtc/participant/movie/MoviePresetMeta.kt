/*
 * Plain class pairing a title with image qualities, so equality is by reference.
 */
package ru.ok.android.webrtc.participant.movie

class MoviePresetMeta(
    val title: String,
    val images: List<MovieThumbnail.Quality>,
)
