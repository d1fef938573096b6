/*
 * Converts between video track types and movie source types, where only MOVIE and STREAM map
 * across.
 */
package ru.ok.android.webrtc.participant.movie

import ru.ok.android.webrtc.videotracks.VideoTrackType

fun VideoTrackType.toMovieSourceType(): MovieSourceType? {
    // Any other track type returns null.
    return when (this) {
        VideoTrackType.MOVIE -> MovieSourceType.MOVIE
        VideoTrackType.STREAM -> MovieSourceType.STREAM
        else -> null
    }
}

fun MovieSourceType.toVideoTrackType(): VideoTrackType {
    // This `when` must cover every MovieSourceType, so a new source type needs a branch here.
    return when (this) {
        MovieSourceType.MOVIE -> VideoTrackType.MOVIE
        MovieSourceType.STREAM -> VideoTrackType.STREAM
    }
}
