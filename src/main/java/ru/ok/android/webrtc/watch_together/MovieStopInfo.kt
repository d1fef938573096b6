/*
 * Carries who stopped a movie and in which room, naming the movie by id and source type rather
 * than holding the Movie itself; not a data class, so equality is by reference.
 */
package ru.ok.android.webrtc.watch_together

import ru.ok.android.webrtc.participant.CallParticipant
import ru.ok.android.webrtc.participant.movie.MovieId
import ru.ok.android.webrtc.participant.movie.MovieSourceType
import ru.ok.android.webrtc.sessionroom.SessionRoomId

class MovieStopInfo(
    val initiatorId: CallParticipant.ParticipantId,
    val roomId: SessionRoomId,
    val movieId: MovieId,
    val sourceType: MovieSourceType
)
