/*
 * Records microphone audio to an MP3 file by reading PCM from AudioRecord on a worker thread and
 * passing each chunk through LameUtil into a FileOutputStream. record() builds the file name,
 * sizes the buffers, initialises the encoder, starts capture and starts the worker. The worker
 * loops while isRecording, then posts finishAudioRecord to uiHandler. finishAudioRecord releases
 * the recorder, closes the stream and reports success or failure to the Listener. The worker and
 * the main thread share isRecording, isFailed and the running totals. stop() clears isRecording
 * and joins the worker.
 */
package ellevio.media.audio.mp3recorder

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Process
import com.czt.mp3recorder.util.LameUtil
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.singletons.Paths
import ellevio.utils.getNameTag
import ellevio.utils.safeDelete
import ellevio.utils.uiHandler

class AudioRecorder(
    private val context: Context,
    private val listener: Listener
) {
    private val TAG = AudioRecorder::class.java.simpleName

    /**
     * Recording config.
     */
    class Config(
        val audioSource: Int,
        val audioFormat: Int,
        val sampleRate: Int,
        val channels: Int,
        val quality: Int,
        val bitrate: Int
    )

    /**
     * onStartRecording runs synchronously on the thread that called record, while onStopRecording
     * and onError are posted through uiHandler and so arrive on the main thread.
     */
    interface Listener {
        fun onStartRecording(audioRecorder: AudioRecorder)
        fun onStopRecording(audioRecorder: AudioRecorder, filename: String, durationMs: Long)
        fun onError(audioRecorder: AudioRecorder)
    }

    /**
     * A non-null config passed to record replaces this one; only channels 1 or 2 and PCM 16-bit
     * get through prepareAudioRecorder, and bitrate and quality go straight to LameUtil.init.
     */
    var config = Config(
        audioSource = MediaRecorder.AudioSource.MIC,
        audioFormat = AudioFormat.ENCODING_PCM_16BIT,
        sampleRate = 44_100,
        channels = 1,
        quality = 7,
        bitrate = 32
    )

    /**
     * The read buffer is rounded up to a whole multiple of this many frames in
     * prepareAudioRecorder.
     */
    private val frameCount = 160

    private var isRecording = false
    /**
     * Set by the worker when a read or an encode fails; finishAudioRecord then deletes the file
     * and calls onError instead of onStopRecording.
     */
    private var isFailed = false
    /**
     * Limit on encoded MP3 bytes, with 0 meaning none; it is checked after each chunk is written,
     * so the file can pass the limit by up to one chunk.
     */
    private var sizeLimit = 0L
    private var outputStream: OutputStream? = null
    private var audioRecord: AudioRecord? = null
    private var bufferSize = 0
    /**
     * Counts shorts as returned by read, so stereo adds two per sample frame; the duration
     * calculation divides by channels to undo this.
     */
    private var totalSamplesRecorded = 0L
    private var totalBytesWritten = 0L
    private var recordThread: Thread? = null
    private var inputBuffer = ShortArray(0)
    private var outputBuffer = ByteArray(0)

    /**
     * Runs on recordThread; each pass reads up to bufferSize shorts, encodes them and adds to both
     * totals, and the loop ends when stop() or the size limit clears isRecording or a read fails.
     */
    private val recordTask = Runnable {
        val audioRecord = audioRecord ?: return@Runnable

        totalSamplesRecorded = 0
        totalBytesWritten = 0

        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
        try {
            while (isRecording) {
                val read = audioRecord.read(inputBuffer, 0, bufferSize)
                // Any non-positive count, the named error codes included, ends the loop as a
                // failure.
                if (read == AudioRecord.ERROR_INVALID_OPERATION || read == AudioRecord.ERROR_BAD_VALUE || read <= 0) {
                    isRecording = false
                    isFailed = true
                    break
                }
                totalSamplesRecorded += read
                totalBytesWritten += encode(inputBuffer, read)
                if (sizeLimit != 0L && totalBytesWritten > sizeLimit) {
                    isRecording = false
                }
            }
        } catch (t: Throwable) {
            // Exceptions from encode, such as a negative LAME result or a write error, end up here
            // and mark the recording failed.
            Log.e(TAG, t)
            isRecording = false
            isFailed = true
        }

        // Use main thread to finish recording and notify listener
        uiHandler.post { finishAudioRecord() }
    }

    var filename: String = ""
        private set

    /**
     * Tries audio_<time>.mp3 in the voice message folder, then audio_<time>n1.mp3, n2 and so on;
     * after n999 it returns that path even if the file exists.
     */
    private fun generateFileName(): String {
        val timePart = Clock.timeStampForFileName()
        val path = "${Paths.DIR_EXTERNAL_STORAGE_APPDATA}/Voice Messages/audio_$timePart"
        var file = File("$path.mp3")
        file.parentFile?.mkdirs()
        var n = 1
        while (file.exists() && n < 1000) {
            file = File("${path}n$n.mp3")
            n++
        }
        return file.absolutePath
    }

    /**
     * Calling it while a recording runs throws and so reports onError. Buffers and encoder are set
     * up before the stream opens, and capture starts before the worker begins reading.
     */
    fun record(sizeLimit: Long? = null, config: Config? = null): Any = try {
        if (isRecording) {
            throw IllegalStateException("Recording already started")
        }
        isRecording = true
        isFailed = false

        filename = generateFileName()
        this.sizeLimit = sizeLimit ?: 0
        Log.d(TAG, "#record output: $filename")

        if (config != null) {
            this.config = config
        }

        prepareAudioRecorder()
        outputStream = FileOutputStream(filename)
        audioRecord?.startRecording()
        Thread(recordTask).also { recordThread = it }.start()

        listener.onStartRecording(this)
    } catch (t: Throwable) {
        Log.e(TAG, t)
        // A setup that failed before the worker started leaves no recording running.
        if (recordThread?.isAlive != true) isRecording = false
        uiHandler.post {
            listener.onError(this)
        }
    }

    /**
     * Blocks until the worker has left its loop; finishAudioRecord is posted to uiHandler, so when
     * stop is called on the main thread the listener hears after stop returns.
     */
    fun stop() {
        if (isRecording) {
            isRecording = false
            recordThread?.join()
        }
    }

    /**
     * Rounds getMinBufferSize up to a multiple of frameCount frames. Example for mono 16-bit: 3584
     * bytes is 1792 frames, not a multiple of 160, so it becomes (11 + 1) * 160 * 2 = 3840.
     */
    private fun prepareAudioRecorder() {
        bufferSize = AudioRecord.getMinBufferSize(config.sampleRate, config.channels, config.audioFormat)
        val bytesPerFrame = config.getBytesPerFrame()
        val frameSize = bufferSize / bytesPerFrame
        if (frameSize % frameCount != 0) {
            bufferSize = (frameSize / frameCount + 1) * frameCount * bytesPerFrame
        }

        val channelConfig = when (config.channels) {
            1 -> AudioFormat.CHANNEL_IN_MONO
            2 -> AudioFormat.CHANNEL_IN_STEREO
            else -> throw IllegalArgumentException("Unsupported Config.channels = ${config.channels}")
        }

        audioRecord = AudioRecord(
            config.audioSource,
            config.sampleRate,
            channelConfig,
            config.audioFormat,
            bufferSize
        )
        // inputBuffer holds bufferSize shorts, matching the count read asks for; outputBuffer is
        // 7200 plus 1.25 times twice bufferSize, which is 16800 bytes for 3840.
        inputBuffer = ShortArray(bufferSize)
        outputBuffer = ByteArray((7200 + bufferSize * 2 * 1.25).toInt())
        totalSamplesRecorded = 0
        LameUtil.init(
            config.sampleRate,
            config.channels,
            config.sampleRate,
            config.bitrate,
            config.quality
        )
    }

    /**
     * The recorder and stream are released first so the file is closed before it is deleted or
     * handed to the listener; any exception here is only logged.
     */
    private fun finishAudioRecord() {
        try {
            audioRecord?.run {
                stop()
                release()
            }
            audioRecord = null
            outputStream?.close()
            outputStream = null
            if (isFailed) {
                File(filename).safeDelete()
                listener.onError(this)
            } else {
                // Samples per channel divided by rate give seconds. Example: 88200 mono samples at
                // 44100 Hz is 2000 ms.
                val durationMs = 1000 * totalSamplesRecorded / config.channels / config.sampleRate
                listener.onStopRecording(this, filename, durationMs)
            }
        } catch (t: Throwable) {
            Log.e(this::class.getNameTag(), t)
        }
    }

    /**
     * Returns the encoded byte count, which feeds the size limit, or 0 when no stream is open.
     */
    private fun encode(samples: ShortArray, size: Int): Int {
        val outputStream = outputStream ?: return 0
        // Stereo input is interleaved, left first; the encoder takes each channel apart.
        val encodedSize = if (config.channels == 2) {
            LameUtil.encode(ShortArray(size / 2) { samples[2 * it] }, ShortArray(size / 2) { samples[2 * it + 1] }, size / 2, outputBuffer)
        } else {
            LameUtil.encode(samples, samples, size, outputBuffer)
        }
        if (encodedSize < 0) {
            throw IllegalStateException("lame failed: $encodedSize")
        }
        outputStream.write(outputBuffer, 0, encodedSize)
        return encodedSize
    }

    /**
     * Bytes per interleaved frame, channels times 2 for PCM 16-bit, so 2 for mono and 4 for
     * stereo; any other format throws, which record reports through onError.
     */
    fun Config.getBytesPerFrame(): Int {
        val channels = channels
        val bytesPerSample = when (audioFormat) {
            AudioFormat.ENCODING_PCM_16BIT -> 2
            else -> throw IllegalArgumentException("Unsupported Config.audioFormat = $audioFormat")
        }
        return channels * bytesPerSample
    }
}
