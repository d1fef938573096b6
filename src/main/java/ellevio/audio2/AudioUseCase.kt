/*
 * Audio situations a set of calls can be in, from idle through ringing to an active call.
 */
package ellevio.audio2

enum class AudioUseCase {
    DEFAULT, RINGING, CALL
}
