/*
 * Declares commands that control shared movie playback, each aimed at one movie by MovieId and
 * reporting its outcome through the onSuccess or onError callback instead of a return value. Every
 * method except stop is declared to throw JSONException, so Java callers of those must catch it.
 */
package ru.ok.android.externcalls.sdk.watch_together.internal.commands

import java.util.concurrent.TimeUnit
import org.json.JSONException
import ru.ok.android.webrtc.participant.movie.MovieId
import ru.ok.android.webrtc.participant.movie.MoviePresetMeta

interface WatchTogetherCommandsExecutor {
    @Throws(JSONException::class)
    fun play(movieId: MovieId, volume: Float, meta: MoviePresetMeta, moveToAdminOnHangup: Boolean, onSuccess: () -> Unit, onError: (Throwable) -> Unit)
    fun stop(movieId: MovieId, onSuccess: () -> Unit, onError: (Throwable) -> Unit)
    @Throws(JSONException::class)
    fun pause(movieId: MovieId, onSuccess: () -> Unit, onError: (Throwable) -> Unit)
    @Throws(JSONException::class)
    fun resume(movieId: MovieId, onSuccess: () -> Unit, onError: (Throwable) -> Unit)
    /**
     * The position is read together with unit, so a value of 90 with TimeUnit.SECONDS means ninety
     * seconds.
     */
    @Throws(JSONException::class)
    fun setPosition(movieId: MovieId, position: Long, unit: TimeUnit, onSuccess: () -> Unit, onError: (Throwable) -> Unit)
    @Throws(JSONException::class)
    fun setMuted(movieId: MovieId, isMuted: Boolean, onSuccess: () -> Unit, onError: (Throwable) -> Unit)
    /**
     * Sets the volume and the mute flag in one call.
     */
    @Throws(JSONException::class)
    fun setVolume(movieId: MovieId, volume: Float, isMuted: Boolean, onSuccess: () -> Unit, onError: (Throwable) -> Unit)
}
