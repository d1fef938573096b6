// Stand-in for the FFmpeg wrapper (com.github.brarefen.ffmpegandroid, not served by Maven Central).
// The native ffmpeg engine is not rebuilt: video info is read through Android's
// MediaMetadataRetriever, and execute() keeps its task bookkeeping but, with no engine, does not
// encode: its "conversion" writes the output file (the last argument) as a plain copy of the input
// (the argument after "-i"), unconverted, and fails only when the input can't be copied.
package com.github.brarefen.ffmpegandroid

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import java.io.File

class FFmpeg(private val context: Context) {

    data class VideoInfo(val fileSize: Long, val streamWidth: Int, val streamHeight: Int, val rotation: Int, val duration: Long) {
        /** The size as shown, with the rotation applied. */
        val displayWidth: Int get() = if (rotation % 180 == 0) streamWidth else streamHeight
        val displayHeight: Int get() = if (rotation % 180 == 0) streamHeight else streamWidth
    }

    private val tasks = mutableMapOf<String, TaskResponseHandler>()
    private val handler = Handler(Looper.getMainLooper())

    val isEmpty: Boolean get() = synchronized(tasks) { tasks.isEmpty() }

    /** Runs [command] as the task [key]; [environment] is passed to the engine as is. */
    @Throws(FFmpegException::class)
    fun execute(key: String, command: List<String>, environment: Map<String, String>?, responseHandler: TaskResponseHandler) {
        if (command.isEmpty()) throw FFmpegException("empty command")
        synchronized(tasks) {
            if (tasks.containsKey(key)) throw FFmpegException("task $key is already running")
            tasks[key] = responseHandler
        }
        handler.post {
            if (synchronized(tasks) { !tasks.containsKey(key) }) return@post // killed before it ran
            responseHandler.onStart()
            val input = command.indexOf("-i").takeIf { it >= 0 }?.let { command.getOrNull(it + 1) }
            val output = File(command.last())
            if (input == null || runCatching { File(input).copyTo(output, true) }.isFailure) {
                return@post finish(key, false, "no ffmpeg engine, and the input '$input' could not be copied")
            }
            // ffmpeg's own progress line, for the whole copied length
            val ms = runCatching { getVideoInfo(context, Uri.fromFile(output)).duration }.getOrDefault(0L)
            responseHandler.onProgress("time=%02d:%02d:%02d.%02d".format(ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60, ms % 1000 / 10))
            finish(key, true, "no ffmpeg engine: '$input' copied unconverted")
        }
    }

    fun killRunningProcesses(key: String) {
        finish(key, false, null)
    }

    private fun finish(key: String, success: Boolean, message: String?) {
        val task = synchronized(tasks) { tasks.remove(key) } ?: return
        if (success) task.onSuccess(message) else task.onFailure(message)
        task.onFinish()
    }

    companion object {
        fun getVideoInfo(context: Context, uri: Uri): VideoInfo {
            val retriever = MediaMetadataRetriever()
            try {
                if (uri.scheme == null || uri.scheme == "file") retriever.setDataSource(uri.path) else retriever.setDataSource(context, uri)
                fun int(key: Int) = retriever.extractMetadata(key)?.toIntOrNull() ?: 0
                return VideoInfo(
                    fileSize(context, uri),
                    int(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH),
                    int(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT),
                    int(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                )
            } finally {
                retriever.release()
            }
        }

        private fun fileSize(context: Context, uri: Uri): Long {
            if (uri.scheme == null || uri.scheme == "file") return File(uri.path ?: return 0L).length()
            context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use {
                if (it.moveToFirst()) return it.getLong(0)
            }
            return 0L
        }
    }
}
