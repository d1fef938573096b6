/*
 * Bundles who started a movie, in which session room, and the movie; as a plain class, instances
 * compare equal only by reference.
 */
package ru.ok.android.webrtc.watch_together

import ru.ok.android.webrtc.participant.CallParticipant
import ru.ok.android.webrtc.participant.movie.Movie
import ru.ok.android.webrtc.sessionroom.SessionRoomId

class MovieStartInfo(val initiatorId: CallParticipant.ParticipantId, val roomId: SessionRoomId, val movie: Movie)
