/*
 * Converts a video file into a re-encoded copy with FFmpeg arguments: H.264 video at 2M bitrate,
 * AAC audio and the NTSC frame rate. When both sides exceed 360, the copy is scaled so its shorter
 * side is 360. Progress and the result reach the caller through one callback. The FFmpeg instance
 * is created lazily on the first conversion and shared with killConvertTask. It is dropped again
 * in onFinish once it reports itself empty.
 */
package com.pelmebex.talker.main.details.chat.media

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.github.brarefen.ffmpegandroid.FFmpeg
import com.github.brarefen.ffmpegandroid.FFmpegException
import com.github.brarefen.ffmpegandroid.TaskResponseHandler
import java.io.File
import java.io.IOException
import ellevio.singletons.Log
import ellevio.utils.millisecFromTimeValue
import ellevio.utils.safeDelete
import ellevio.utils.withFileUriPrefix

object VideoConverter {

    private const val TAG = "VideoConverter"

    private const val VIDEO_TARGET_SIZE = 360

    /**
     * Stays null until convertVideo first runs, and becomes null again once a task finishes and no
     * work remains.
     */
    private var ffmpeg: FFmpeg? = null

    fun getVideoInfo(context: Context, uri: Uri): FFmpeg.VideoInfo {
        return try {
            FFmpeg.getVideoInfo(context, uri)
        } catch (e: Throwable) {
            Log.e(TAG, "#convertVideo ${e.message}", e)
            // Any error yields an all-zero info, so callers see zero width, height and duration
            // instead of an exception.
            FFmpeg.VideoInfo(0, 0, 0, 0, 0)
        }
    }

    /**
     * A frame of the video to show as its preview; null when the video cannot be read.
     */
    fun getPreview(context: Context, uri: Uri): Bitmap? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, uri)
            retriever.frameAtTime
        } catch (e: Throwable) {
            Log.e(TAG, "#getPreview ${e.message}", e)
            null
        } finally {
            // Runs on both the success and the error path, so the retriever is always released.
            retriever.release()
        }
    }

    fun killConvertTask(file: File) {
        // Does nothing when no instance exists; the file path must match the key passed to execute
        // below.
        ffmpeg?.killRunningProcesses(file.path)
    }

    @Throws(IOException::class)
    fun convertVideo(
            context: Context,
            file: File,
            target: File,
            callback: ((success: Boolean?, progress: Float, message: String?, targetFile: File) -> Unit)
    ) {
        Log.i(TAG, "#convertVideo $file")

        var progress = 0f

        try {
            val videoInfo: FFmpeg.VideoInfo
            // Removes output left from an earlier run, so that target.exists() in onSuccess
            // reflects only this conversion.
            if (target.exists()) {
                target.delete()
            }
            // Only FFmpegException is caught below; any other exception from here propagates to
            // the caller.
            videoInfo = FFmpeg.getVideoInfo(context, file.withFileUriPrefix())
            ffmpeg = ffmpeg ?: FFmpeg(context)
            val cmd = mutableListOf("-noautorotate", "-i", file.path)

            //video codec params
            cmd.addAll(arrayOf(
                    "-vcodec", "libopenh264",
                    "-profile:v", "high", "-level", "4.0",
                    "-b:v", "2M",
                    "-maxrate", "2M",
                    "-bufsize", "2M"
            ))
            //frame size
            if (videoInfo.streamWidth > VIDEO_TARGET_SIZE && videoInfo.streamHeight > VIDEO_TARGET_SIZE) {
                // Landscape 1920x1080 gets scale=-2:360, which sets the height to 360 and the
                // width to an even value that keeps the aspect ratio. Portrait 1080x1920 gets
                // 360:-2. A 640x300 video is left unscaled because one side is 360 or less.
                if (videoInfo.streamWidth >= videoInfo.streamHeight) {
                    cmd.addAll(arrayOf("-vf", "scale=-2:$VIDEO_TARGET_SIZE"))
                } else {
                    cmd.addAll(arrayOf("-vf", "scale=$VIDEO_TARGET_SIZE:-2"))
                }
            }
            //audio codec params
            cmd.addAll(arrayOf("-acodec", "aac"))
            cmd.addAll(arrayOf(
                    "-r", "ntsc", "-threads", "1",
                    "-movflags", "+faststart",
                    target.path))

            // Keyed by the source path, which is what killConvertTask uses to stop this task.
            ffmpeg?.execute(
                    file.path,
                    cmd,
                    null,
                    object : TaskResponseHandler {
                        override fun onStart() {
                            Log.i(TAG, "#convertVideo.convertVideo onStart")
                        }

                        override fun onProgress(message: String?) {
                            //time=00:00:00.01
                            val strProgress = message?.substringAfter("time=")?.substringBefore(" ")
                            // A line whose time cannot be parsed keeps the previous progress. A
                            // duration below 1, such as the zero from failed info, jumps progress
                            // straight to 1.
                            strProgress.millisecFromTimeValue(null)?.let {
                                progress = if (videoInfo.duration >= 1) minOf(1f, it.toFloat() / videoInfo.duration) else 1f
                            }
                            Log.d(TAG, "#convertVideo.onProgress ${(progress * 100).toInt()}% - $message")
                            // A null success flag marks an in-progress update, false marks a
                            // failure, and a final true or false comes from onSuccess.
                            callback.invoke(null, progress, message, target)
                        }

                        override fun onFailure(message: String?) {
                            Log.e(TAG, "#convertVideo.onFailure ${message ?: "cancelled"}")
                            // The callback runs before deletion, so it may still see the partial
                            // target file.
                            callback.invoke(false, progress, message, target)
                            target.safeDelete()
                        }

                        override fun onSuccess(message: String?) {
                            Log.i(TAG, "#convertVideo.onSuccess $message")
                            progress = 1f
                            // Success is reported only if the output file actually exists.
                            callback.invoke(target.exists(), progress, message, target)
                        }

                        override fun onFinish() {
                            Log.i(TAG, "#convertVideo.onFinish")
                            if (ffmpeg?.isEmpty == true) ffmpeg = null
                        }
                    })
        } catch (e: FFmpegException) {
            Log.e(TAG, "#convertVideo ${e.message}", e)
            // Reports a failed start the same way as onFailure does: false, then the output is
            // deleted.
            callback.invoke(false, progress, e.message, target)
            target.safeDelete()
        }
    }
}
