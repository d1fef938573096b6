// Stand-in for the FFmpeg wrapper (com.github.brarefen.ffmpegandroid, not served by Maven Central):
// the error of a command that cannot be started.
package com.github.brarefen.ffmpegandroid

class FFmpegException(message: String) : Exception(message)
