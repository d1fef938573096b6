/*
 * Records microphone audio into a new MPEG-4 file under the app's external "Voice Messages"
 * folder, using one MediaRecorder at a time. record does nothing while a recorder exists.
 * Otherwise it picks an unused filename, configures the recorder from an optional Config with
 * fallback defaults, prepares and starts it, then reports onStartRecording. stop can come from the
 * caller, the error listener, a limit event or a failed start; it reports either the file with its
 * measured duration or an error. filename stays set after stop, so it still names the last
 * recording.
 */
package com.pelmebex.talker.main.details.chat.media

import android.content.Context
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Build
import java.io.File
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.singletons.Paths
import ellevio.utils.getFileDuration

class VoiceRecorder(private val context: Context, private val listener: Listener) {

    interface Listener {
        fun onStartRecording(recorder: VoiceRecorder)
        fun onStopRecording(recorder: VoiceRecorder, filename: String, durationMs: Long)
        fun onError(recorder: VoiceRecorder)
    }

    /**
     * Each value goes straight to the matching MediaRecorder setter. A null Config means HE-AAC, 1
     * channel, 44100 Hz and 96000 bps.
     */
    class Config(val encoder: Int, val channels: Int, val samplingRate: Int, val bitRate: Int)

    private val TAG = "VoiceRecorder"

    private var recorder: MediaRecorder? = null
    var filename: String = ""

    /**
     * Only logs the device output sample rate and frames per buffer; the values do not affect
     * recording settings.
     */
    private fun readRates() {
        val manager: AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val rate = manager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)
        val size = manager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)
        Log.d(TAG, "Buffer Size :$size, Rate: $rate")
    }

    /**
     * Creates the folder, then retries with a fresh timestamp and suffixes .1 up to .999 while the
     * name is taken. For example, voicemsg_T.m4a existing leads to voicemsg_T.1.m4a. After 999
     * tries it returns the last candidate.
     */
    private fun newFileName(): String {
        var filename: String = "voicemsg_${Clock.timeStampForFileName()}.m4a"
        var file: File = File("${Paths.DIR_EXTERNAL_STORAGE_APPDATA}/Voice Messages/$filename")
        file.parentFile?.mkdirs()
        var count = 1
        while (file.exists() && count < 1000) {
            filename = "voicemsg_${Clock.timeStampForFileName()}.$count.m4a"
            file = File("${Paths.DIR_EXTERNAL_STORAGE_APPDATA}/Voice Messages/$filename")
            count++
        }
        return file.absolutePath
    }

    /**
     * Null limits become 0, which MediaRecorder treats as no limit. The setters must run in this
     * order: source, then format, then encoder settings, then prepare.
     */
    fun record(durationLimit: Int? = null, sizeLimit: Long? = null, config: Config? = null) {
        var recorder = recorder
        if (recorder == null) {
            readRates()
            filename = newFileName()
            recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
            // Stored before configuration so a later stop can reach and release it.
            this.recorder = recorder
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            recorder.setOutputFile(filename)
            Log.p(TAG, "#record output: $filename")
            recorder.setAudioEncoder(config?.encoder ?: MediaRecorder.AudioEncoder.HE_AAC)
            recorder.setAudioChannels(config?.channels ?: 1)
            recorder.setAudioSamplingRate(config?.samplingRate ?: 44100)
            recorder.setAudioEncodingBitRate(config?.bitRate ?: 96000)
            recorder.setMaxDuration(durationLimit ?: 0)
            recorder.setMaxFileSize(sizeLimit ?: 0L)
            recorder.setOnErrorListener { _, what, extra ->
                Log.e(TAG, "#record error $what, $extra")
                listener.onError(this)
                stop()
            }
            // The duration and size limits stop recording. Other info is just logged.
            recorder.setOnInfoListener { _, what, extra ->
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED ||
                    what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                    Log.iP(TAG, "#record MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, $extra")
                    stop()
                } else { Log.d(TAG, "#record info $what, $extra") }
            }
            // A failed prepare is only logged, and the code goes on to the start attempt, whose
            // failure path calls stop.
            try { recorder.prepare() } catch (ex: Throwable) {
                Log.e(TAG, "#record prepare failed")
            }
            try { recorder.start(); listener.onStartRecording(this) } catch (ex: Throwable) {
                Log.e(TAG, "#record start failed")
                stop()
            }
        }
    }

    fun stop() {
        // The field is cleared first, so a stop re-entered from a listener during stopping does
        // nothing.
        val saved = recorder
        if (saved != null) {
            recorder = null
            // MediaRecorder.stop throws when no valid audio was captured, and that case reports
            // onError instead of a file. release sits in its own try so it runs either way.
            val stopped = try { saved.stop(); saved.reset(); true } catch (ex: Throwable) { Log.e(TAG, ex.message); false }
            if (stopped) listener.onStopRecording(this, filename, getFileDuration(filename)) else listener.onError(this)
            try { saved.release() } catch (ex: Throwable) { Log.e(TAG, ex.message) }
        }
    }

}
