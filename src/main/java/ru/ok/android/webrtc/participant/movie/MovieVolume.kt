package ru.ok.android.webrtc.participant.movie

/**
 * Wrapper of float value which describes movie output volume.
 */
@JvmInline
value class MovieVolume(val value: Float) {
    init {
        // Bounds are inclusive. NaN or 1.1f throws IllegalArgumentException.
        require(value in 0f..1f) { "Gain must be in range of 0f and 1f" }
    }

    companion object {
        val MUTED = MovieVolume(0f)
        val FULL = MovieVolume(1f)
    }
}
