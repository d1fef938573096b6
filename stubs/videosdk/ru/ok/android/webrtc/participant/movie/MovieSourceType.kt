// Stand-in for the video-call SDK (not served by any registry): where a shared movie comes from.
package ru.ok.android.webrtc.participant.movie

enum class MovieSourceType { MOVIE, STREAM }
