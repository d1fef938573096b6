/*
 * Copies the device logcat buffer into a log file on demand, writing a header, the command line,
 * every stdout line, then every stderr line after a divider; it does nothing unless enableLogcat
 * is set.
 */
package ellevio.log

import java.io.BufferedReader
import java.io.InputStreamReader
import ellevio.singletons.Log

object LogCatLogger : BaseLogger() {

    override val FN_TYPE_SUFFIX = "_logcat"
    override val tagApp: String
        get() = "LogCat"

    var enableLogcat: Boolean = false

    override fun onOpenFile(header: String) {

    }

    override fun onCloseFile(footer: String) {

    }

    fun dumpSysLog() {
        if (!enableLogcat) return
        val rt = Runtime.getRuntime()
        try {
            // With -d logcat prints its buffer and exits instead of following it; -t 50000 keeps
            // only the newest 50000 lines.
            val process = rt.exec("logcat -v threadtime -d -t 50000")
            Log.waitForTimeout(process, 1)
            val inStream = BufferedReader(InputStreamReader(process.inputStream)).readLines()
            // Each readLines call reads until its stream ends, so stdout is drained completely
            // before stderr is read.
            val errStream = BufferedReader(InputStreamReader(process.errorStream)).readLines()

            val log = LogFile(getLogFileName(), isDump = false)
            try {
                log.println(getLogHeader(), false)
                log.println("logcat -v threadtime -d -t 50000", false)
                for (line in inStream) {
                    log.println(line, false)
                }
                log.println()
                log.println("========== errorStream ==========", false)
                for (line in errStream) {
                    log.println(line, false)
                }
            } finally {
                log.close()
            }
            process.destroy()
        } catch (ex: Throwable) {
            android.util.Log.e(tagApp, "#dumpSysLog", ex)
        }
    }
}
