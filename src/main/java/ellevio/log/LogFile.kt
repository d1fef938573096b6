/*
 * Appends text, stack traces and thread dumps to a file in the internal logs directory. The file
 * is opened only on the first write, and the second ".logpd" stream exists only when
 * ENABLE_PD_SPLIT is true, which it is not, so all output reaches the main stream. Callers end
 * with close, which flushes before closing.
 */
package ellevio.log

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import ellevio.singletons.Paths

internal class LogFile(fileName: String, isDump: Boolean) {

    private var streamFile: File? = null
    private var pdStreamFile: File? = null

    private var _stream: PrintStream? = null
    /**
     * The first access creates the file and opens it in append mode, so earlier content stays.
     */
    private val stream: PrintStream
        get() {
            if (_stream == null) {
                streamFile = newLogFile(streamFileName)
                _stream = PrintStream(BufferedOutputStream(FileOutputStream(streamFile, true)))
            }
            return _stream!!
        }

    private var _pdStream: PrintStream? = null
    private val pdStream: PrintStream?
        get() {
            // A null name means this stream is never opened.
            if (pdStreamFileName == null) return null
            if (_pdStream == null) {
                pdStreamFile = newLogFile(pdStreamFileName)
                _pdStream = PrintStream(BufferedOutputStream(FileOutputStream(pdStreamFile, true)))
            }
            return _pdStream!!
        }

    private val pdStreamFileName: String? = if (ENABLE_PD_SPLIT) {
        fileName + "." + FN_LOGPD_EXTENSION
    } else {
        null
    }
    /**
     * For example, "app" becomes "app.dump" when isDump is true and "app.log" otherwise.
     */
    private val streamFileName = fileName + "." + if (isDump) FN_DUMP_EXTENSION else FN_LOG_EXTENSION

    /**
     * Compares absolute paths; before the first write both files are null, so this returns false.
     */
    fun isOpened(f: File): Boolean {
        return f.absolutePath == streamFile?.absolutePath ||
                f.absolutePath == pdStreamFile?.absolutePath
    }

    fun length(): Long {
        // Counts only files opened so far, so it is 0 before the first write.
        return (streamFile?.length() ?: 0) + (pdStreamFile?.length() ?: 0)
    }

    fun getPDKey(pdText: String): String {
        require(ENABLE_PD_SPLIT)
        return ""
    }

    private fun printPD(pdText: String, newLine: Boolean) {
        require(ENABLE_PD_SPLIT)
    }

    fun print(text: String, hasPD: Boolean) {
        stream.print(text)
    }

    fun println() {
        stream.println()
    }

    fun println(text: String, hasPD: Boolean) {
        stream.println(text)
    }

    /**
     * Uses the backing fields so that flushing never opens a file that was never written.
     */
    fun flush() {
        _pdStream?.flush()
        _stream?.flush()
    }

    fun close() {
        flush()
        _pdStream?.close()
        _stream?.close()
    }

    fun printStackTrace(throwable: Throwable) {
        throwable.printStackTrace(stream)
    }

    fun printThreadsTrace() {
        // Any Throwable goes to standard error, so a failed thread dump never reaches the caller;
        // each thread gets a header line and then one line per stack frame.
        try {
            stream.println("===== threads =====")
            stream.println("active count: " + Thread.activeCount())
            val stackPerThread = Thread.getAllStackTraces()
            for (entry in stackPerThread.entries) {
                stream.println()
                stream.println("===== thread id: ${entry.key.id}, thread name: ${entry.key.name}, state: ${entry.key.state.name} =====")
                stream.println(entry)
                stream.println()
                entry.value.forEach { stream.println(it.toString()) }
            }
        } catch (ex: Throwable) {
            ex.printStackTrace()
        }
    }

    companion object {

        const val FN_LOG_EXTENSION = "log"
        const val FN_LOGPD_EXTENSION = "logpd"
        const val FN_DUMP_EXTENSION = "dump"

        const val ENABLE_PD_SPLIT = false

        fun getFileDir(): String {
            return Paths.DIR_INTERNAL_STORAGE + "logs" + File.separator
        }

        /** The same directory, as callers read it. */
        val fileDir: String @JvmName("fileDirValue") get() = getFileDir()

        /**
         * Creates missing parent directories and an empty file. After an exception it tries once
         * more with a new File, and a second failure propagates into the stream getter.
         */
        private fun newLogFile(fileName: String): File {
            val result = File(getFileDir(), fileName)

            try {
                if (!result.exists()) {
                    result.parentFile?.mkdirs()
                    result.createNewFile()
                }
            } catch (e: Exception) {
                e.printStackTrace()

                // second attempt with a fresh File instance
                return File(getFileDir(), fileName).apply {
                    if (!exists()) {
                        parentFile?.mkdirs()
                        createNewFile()
                    }
                }
            }

            return result
        }
    }
}
