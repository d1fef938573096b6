package ellevio.video

import java.io.File

/**
 * The logger the video library writes through; the app hands in its own.
 */
interface Log {
    fun v(tag: String, msg: String?, trace: Throwable? = null)
    fun d(tag: String, msg: String?, trace: Throwable? = null)
    fun i(tag: String, msg: String?, trace: Throwable? = null)
    fun w(tag: String, msg: String?, trace: Throwable? = null)
    fun e(tag: String, msg: String?, trace: Throwable? = null)
    fun wtf(tag: String, msg: String?, trace: Throwable? = null)
    fun getLogFileName(filename: String): File
    fun isBeta(): Boolean
}
