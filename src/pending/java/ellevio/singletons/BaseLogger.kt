/*
 * Buffers log messages from any thread and writes them to a rotating text file on one background
 * executor, optionally echoing them to the Android console, and it also zips and uploads the
 * collected log files. Each level method goes through log(), which appends a LogItem to a locked
 * linked list and schedules writeTask on the executor. writeTask drains that list into
 * fileLogStream and rotates the file once it passes the size limit. The stream is only written and
 * printed to by tasks on that single-thread executor, so opening, pruning, writes, rotation and
 * closing run in the order they were submitted. The companion upload functions switch all given
 * loggers off, prune and zip their directories, send the archive and then restore each logger's
 * previous modes.
 */
package ellevio.singletons

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.util.Pair
import android.util.Log as AndroidLog

import androidx.appcompat.app.AlertDialog

import com.pelmebex.talker.App
import com.pelmebex.talker.BuildConfig

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.PrintStream
import java.util.Arrays
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import ellevio.api.OneShotApi
import ellevio.api.Responses
import ellevio.api.EllevioApiErrors
import ellevio.api.toText
import ellevio.http.HttpCredentials
import ellevio.http.HttpErrors
import ellevio.http.HttpResponse
import ellevio.messenger.Profile
import ellevio.ui.dialogs.IndeterminateProgressDialog
import ellevio.ui.dialogs.logged
import ellevio.utils.createThemedYesNo
import ellevio.utils.currentStackTrace
import ellevio.utils.formatFileSizeFloat
import ellevio.utils.shutdownAndAwaitTermination
import ellevio.utils.takeIfNotEmpty
import ellevio.video.R

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Subclasses supply FN_TYPE_SUFFIX, which names their files, and tagApp, which tags the header,
 * footer and internal error lines; the queue, list and file state all live here.
 */
abstract class BaseLogger {
    /**
     * Node of the pending-write list; next links to the item pushed after it and stays null on the
     * tail. timestamp is taken when the message is logged, not when it is written.
     */
    class LogItem(
        val timestamp: Long, val priority: Int, val tag: String, val msg: String, var next: LogItem?
    )

    /**
     * Captured when the logger is constructed; the header and footer print it along with the
     * elapsed time since then.
     */
    private val startTime: Long = Clock.system()
    /**
     * Single-thread executor that owns the log file; it is null whenever file logging is off, and
     * fileLogEnabled reads exactly that.
     */
    private var queue: ExecutorService? = null

    protected var consoleLogEnabled = false
    /**
     * Minimum priority echoed to the console; at 0 every Android priority passes, since VERBOSE is
     * 2.
     */
    protected var consoleLogLevel = 0
    /**
     * Derived from queue rather than stored. Setting it always closes an open file first, so
     * setting true while already on writes a footer and starts a new file.
     */
    private var fileLogEnabled: Boolean
        get() = queue != null

        set(value) {
            if (queue != null) {
                closeLogFile()
            }

            if (value) {
                openLogFile()
                // Queued right after the open task on the same executor, so pruning runs once the
                // new file exists and deleteOldFiles can skip that file by path.
                cleanup(FN_TYPE_SUFFIX + "." + FN_LOG_EXTENSION)
            }
        }

    /**
     * One worker thread means tasks run strictly in submission order, which the open, write,
     * rotate and close tasks depend on instead of locking the stream.
     */
    private fun buildQueue(): ExecutorService {
        return Executors.newSingleThreadExecutor(object : ThreadFactory {
            override fun newThread(r: Runnable): Thread {
                return Thread(r, this::class.java.simpleName)
            }
        })
    }

    private var fileLogTS: Long = Clock.system()
    /**
     * Only assigned, flushed and closed by executor tasks; printToFile writes nothing while it is
     * null.
     */
    private var fileLogStream: PrintStream? = null
    /**
     * The file in use; deleteOldFiles compares paths against it so the current file is kept.
     */
    private var fileLogFile: File? = null

    /**
     * Distinguishes each subclass's files; both getLogFile and the cleanup filters build names
     * from it.
     */
    abstract val FN_TYPE_SUFFIX:String
    protected abstract val tagApp:String

    /**
     * queue is assigned immediately, so log() can start queuing writes before this task has
     * created the stream, and those writes run after it. If creating the file throws, queue stays
     * set but the stream stays null, so printToFile drops later lines.
     */
    private fun openLogFile() {
        queue = buildQueue().also {
            it.submit {
                try {
                    val header = getLogHeader()
                    // The header goes to logcat for every tag except SipLogger; the file always
                    // gets it.
                    if (tagApp != "SipLogger") {
                        AndroidLog.println(AndroidLog.INFO, tagApp, header)
                    }
                    fileLogTS = Clock.system()

                    fileLogFile = getLogFile(false)
                    fileLogStream = PrintStream(
                        BufferedOutputStream(
                            FileOutputStream(fileLogFile!!, true)
                        )
                    )

                    // The header is written into the file right after it is opened in append mode,
                    // stamped with local time.
                    printToFile(Clock.local(), AndroidLog.INFO, tagApp, header)

                } catch (th: Throwable) {
                    AndroidLog.e(tagApp, "can't create log file", th)
                }
            }
        }
    }

    /**
     * queue is cleared before the footer task is submitted, so log() immediately sees file logging
     * as off and stops queuing; items still in the list are popped but not printed by writeTask.
     * The call then blocks in shutdownAndAwaitTermination while the executor finishes its pending
     * tasks, bounded by FLUSH_LOG_TIMEOUT.
     */
    fun closeLogFile() {
        queue?.let { excecutor ->
            queue = null

            excecutor.submit {
                try {
                    val footer = getLogFooter()
                    if (tagApp != "SipLogger") {
                        AndroidLog.println(AndroidLog.INFO, tagApp, footer)
                    }

                    // A null stream means the open task failed; the footer then only goes to
                    // logcat.
                    if (fileLogStream != null) {
                        printToFile(Clock.local(), AndroidLog.INFO, tagApp, footer)
                    }

                    fileLogStream?.flush()
                    fileLogStream?.close()

                } catch (th: Throwable) {
                    AndroidLog.e(tagApp, "can't close log file", th)
                }

                // Reset even when closing threw, so a later open starts from a clean state.
                fileLogStream = null
                fileLogFile = null
            }

            shutdownAndAwaitTermination(excecutor, FLUSH_LOG_TIMEOUT, FLUSH_LOG_TIMEOUT)
        }
    }

    /**
     * Runs on the executor only while file logging is on; otherwise it does nothing. A null filter
     * prunes every known file group, as in cleanupFiles.
     */
    fun cleanup(filterSuffix: String?) {
        queue?.submit {
            cleanupFiles(getFileDir(false), filterSuffix)
        }
    }

    /**
     * The console flag is set first; the file flag goes through the fileLogEnabled setter, so this
     * call can block while an open file is closed.
     */
    fun changeMode(enableFileLog: Boolean, enableConsoleLog: Boolean) {
        consoleLogEnabled = enableConsoleLog
        fileLogEnabled = enableFileLog
    }

    /**
     * Called only from executor tasks. Writes one line: timestamp, level letter, tag, then
     * message, and a multi-line message keeps its own line breaks. Example: a WARN from tag Net
     * with text timeout gives the timestamp followed by W/Net: timeout.
     */
    private fun printToFile(timestamp: Long, level: Int, tag: String, msg: String) {
        val strLevel = when (level) {
            AndroidLog.VERBOSE -> " V/"
            AndroidLog.DEBUG -> " D/"
            AndroidLog.INFO -> " I/"
            AndroidLog.WARN -> " W/"
            AndroidLog.ERROR -> " E/"
            AndroidLog.ASSERT -> " A/"
            else -> " ?/"
        }
        // Does nothing when no stream is open. Lower levels stay buffered until the buffer fills
        // or the stream is flushed on rotation or close, and any exception from writing is
        // swallowed.
        fileLogStream?.let {
            try {
                it.print(Clock.logTimeStamp(timestamp))
                it.print(strLevel)
                it.print(tag)
                it.print(": ")
                it.print(msg)
                it.println()
                if ((level == AndroidLog.ERROR) or (level == AndroidLog.ASSERT)) {
                    // ошибки сбрасываем в файл сразу
                    it.flush()
                }

            } catch (th: Throwable) {
            }
        }
    }

    /**
     * Head, tail and length of the pending list; these fields and writeTaskActive are read and
     * changed only while writeQueueLock is held.
     */
    private var writeQueue: LogItem? = null
    private var writeQueueLast: LogItem? = null
    private var writeQueueLen = 0
    /**
     * True from a successful submit of writeTask until that run finds the list empty, so at most
     * one drain run is pending at a time.
     */
    private var writeTaskActive = false

    private val writeQueueLock = Any()

    /**
     * Removes the head, and the caller must hold writeQueueLock. It clears the tail when the list
     * empties so the next push starts a new list, and on an empty list it returns null without
     * touching the length.
     */
    private fun popWriteItem(): LogItem? {
        val item = writeQueue
        writeQueue = writeQueue?.next
        if (writeQueue == null) {
            writeQueueLast = null
        }
        if (item != null) {
            writeQueueLen--
        }

        return item
    }

    /**
     * Appends at the tail under writeQueueLock. On an empty list the tail is null, so the first
     * line does nothing and the item becomes both head and tail.
     */
    private fun pushWriteItem(item: LogItem) {
        writeQueueLast?.next = item
        writeQueueLast = item

        if (writeQueue == null) {
            writeQueue = item
        }

        writeQueueLen++
    }

    /**
     * Builds the text that goes to the file; console output uses the raw message instead. Example:
     * on a worker thread named io-1 with an exception, the result is io-1 : msg, a line separator,
     * then the stack trace; on the main thread the thread prefix is left out.
     */
    private fun formatLogMessage(msg: String, trace: Throwable?): String {
        val isUI = Looper.myLooper() == Looper.getMainLooper()

        if ((trace == null) and isUI) {
            // сообщение "как есть"
            return msg
        }
        var message = msg

        // получаем имя потока
        val threadName = Thread.currentThread().name

        // Off the main thread the thread name is prefixed, unless it is empty or is the one
        // service thread name checked here.
        if (trace == null) {
            // вообще без стека
            if (threadName.isNotEmpty() and (threadName != "Service[CallService]")) {
                message = "$threadName : $msg"
            }

            return message
        }

        // If building the stack text throws, the message is replaced by the thread name and the
        // stack trace of that failure.
        try {
            val stackTrace = trace.let { AndroidLog.getStackTraceString(it) }

            if (!isUI && threadName.isNotEmpty()) {
                message = "$threadName : $msg$lineSeparator${stackTrace}"

            } else {
                // уже под UI или не определен тред

                // добавим стек
                message = "$msg$lineSeparator${stackTrace}"
            }

        } catch (th: Throwable) {
            // подстраховка
            message = "$threadName fatal error$lineSeparator${AndroidLog.getStackTraceString(th)}"
        }
        return message
    }

    /**
     * Shared path for every level method, and nothing is logged at all until App reports it is
     * initialized. Console and file are independent: the console respects consoleLogLevel, while
     * the file receives every priority.
     */
    private fun log(priority: Int, tag: String, msg: String, trace: Throwable?) {
        if (!App.isInitialized()) {
            return
        }

        if (consoleLogEnabled && priority >= consoleLogLevel) {
            AndroidLog.println(priority, tag, msg)
        }

        if (!fileLogEnabled) {
            // если выключена запись в файл, то выходим
            return
        }

        // Formatting and the timestamp happen on the caller's thread, so the file line shows when
        // the message was logged and which thread logged it.
        val message = formatLogMessage(msg, trace)

        val logItem = LogItem(Clock.local(), priority, tag, message, null)

        // запись в файл через очередь
        synchronized(writeQueueLock) {
            pushWriteItem(logItem)

            // An active drain run will pick up this item, because writeTask only stops after
            // seeing an empty list under this same lock. If queue became null in the meantime,
            // nothing is submitted and the flag stays false, so a later call can try again.
            if (!writeTaskActive) {
                writeTaskActive = queue?.submit(writeTask) != null
            }
        }
    }

    /**
     * Drains the pending list on the executor, taking one item per lock acquisition so callers of
     * log() never wait for a file write.
     */
    private val writeTask = Runnable {
        // Counts items handled in this run; a run ends as soon as the list is empty, so the count
        // starts again at 0 with the next run.
        var itemsBeforeForcedAbort = 0 // число записанных подряд элементов

        while (true) {
            val item = synchronized(writeQueueLock) {
                var item = popWriteItem()

                if (item == null) {
                    // нет больше элементов
                    writeTaskActive = false

                    // выходим из потока
                    return@Runnable
                }

                // Overload guard: after 5001 items in one run, the next popped item is replaced by
                // an ERROR marker and everything still pending is discarded. Example: with 300
                // items left after that pop, the marker reports 300 TRUNCATED, and the popped item
                // itself is also lost. The marker is echoed to the console here because it never
                // passed through log().
                if (itemsBeforeForcedAbort > 5000) {
                    // построили очередь, обрезаем
                    item = LogItem(
                        Clock.local(),
                        AndroidLog.ERROR,
                        "LOG",
                        "---- LOG PRESSURE IS TOO HIGH. $writeQueueLen TRUNCATED",
                        null
                    )
                    if (consoleLogEnabled && item.priority >= consoleLogLevel) {
                        AndroidLog.println(item.priority, item.tag, item.msg)
                    }
                    writeQueueLen = 0
                    writeQueue = null
                    writeQueueLast = null
                    itemsBeforeForcedAbort = 0
                }

                // обработаем данный элемент
                item
            }

            itemsBeforeForcedAbort++

            if (fileLogEnabled) {
                // Items popped after file logging was switched off are dropped here instead of
                // written.
                printToFile(item.timestamp, item.priority, item.tag, item.msg)
                // length() counts only bytes already pushed out of the buffered stream, so the
                // check can trail the real size. The limit is 10 MiB minus 8 KiB, 10477568 bytes.
                if ((fileLogFile?.length() ?: 0L) > SINGLE_LOG_MAX_SIZE) {
                    // переоткрываем файл лога
                    try {
                        // Rotation on the executor: finish the old file with a footer, open a new
                        // timestamped file with a full header, then prune this logger's group,
                        // which keeps the new current file.
                        printToFile(Clock.local(), AndroidLog.INFO, tagApp, getLogFooter())
                        fileLogStream?.flush()
                        fileLogStream?.close()
                        fileLogStream = null

                        fileLogTS = Clock.system()
                        fileLogFile = getLogFile(false)
                        fileLogStream = PrintStream(
                            BufferedOutputStream(
                                FileOutputStream(fileLogFile!!, true)
                            )
                        )

                        printToFile(Clock.local(), AndroidLog.INFO, tagApp, getLogHeader())
                        cleanupFiles(getFileDir(false), FN_TYPE_SUFFIX + "." + FN_LOG_EXTENSION)
                    } catch (th: Throwable) {
                        // If rotation throws after the old stream was nulled, printToFile drops
                        // lines until file logging is reopened.
                        AndroidLog.e(tagApp, "can't create log file", th)
                    }
                }
            }
        }
    }

    /**
     * Each level method maps to its Android priority and turns a null message into an empty
     * string; the optional throwable only affects the file text.
     */
    fun v(tag: String, msg: String?, trace: Throwable? = null) {
        log(AndroidLog.VERBOSE, tag, msg ?: "", trace)
    }

    fun d(tag: String, msg: String?, trace: Throwable? = null) {
        log(AndroidLog.DEBUG, tag, msg ?: "", trace)
    }

    fun i(tag: String, msg: String?, trace: Throwable? = null) {
        log(AndroidLog.INFO, tag, msg ?: "", trace)
    }

    fun w(tag: String, msg: String?, trace: Throwable? = null) {
        log(AndroidLog.WARN, tag, msg ?: "", trace)
    }

    fun e(tag: String, msg: String?, trace: Throwable? = null) {
        log(AndroidLog.ERROR, tag, msg ?: "", trace)
    }

    fun wtf(tag: String, msg: String?, trace: Throwable? = null) {
        log(AndroidLog.ASSERT, tag, msg ?: "", trace)
    }

    /**
     * Copies f into dir under the same name and reports success only when the copy has the
     * source's length. It returns false for a non-file or when source and target have the same
     * absolute path. copyTo without overwrite throws when the target exists, which is logged and
     * also yields false.
     */
    private fun copyLogFile(f: File, dir: String): Boolean {
        try {
            val newFile = File(dir, f.name)

            if (f.isFile && (f.absolutePath.compareTo(newFile.absolutePath) != 0)) {
                return f.copyTo(newFile).length() == f.length()

            } else {
                // не файл или путь идентичен, ничего не делаем
                return false
            }

        } catch (e: Exception) {
            AndroidLog.e(tagApp, e.message, e)
        }

        return false
    }

    /**
     * The returned paths end with the separator; the internal one is where log files, dumps and
     * upload archives are created.
     */
    protected fun getFileDir(external: Boolean): String {
        return if (external) {
            Paths.DIR_EXTERNAL_STORAGE + "MTalker_logs" + File.separator

        } else {
            Paths.DIR_INTERNAL_STORAGE + "logs" + File.separator
        }
    }

    /**
     * Only builds the path with a timestamp prefix; unlike newLogFile it creates nothing.
     */
    fun getLogFileName(filename:String): File {
        return File(getFileDir(false), Clock.timeStampForFileName() + filename)
    }

    /**
     * Creates the parent directories and an empty file when absent, and returns an existing file
     * untouched; FileOutputStream then opens it in append mode.
     */
    protected fun newLogFile(fileName:String): File {
        var newFile = File(getFileDir(false), fileName)
        try {
            if (!newFile.exists()) {
                newFile.parentFile?.mkdirs()
                newFile.createNewFile()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            newFile = File(getFileDir(false), fileName)
            if (!newFile.exists()) {
                newFile.parentFile?.mkdirs()
                newFile.createNewFile()
            }
        }
        return newFile
    }

    /**
     * The name is a timestamp, then FN_TYPE_SUFFIX, then .log or .dump; the .log form is what the
     * suffix filters in cleanup match.
     */
    protected fun getLogFile(forDump: Boolean): File {
        return newLogFile(Clock.timeStampForFileName() + FN_TYPE_SUFFIX +
                "." + (if (forDump) FN_DUMP_EXTENSION else FN_LOG_EXTENSION))
    }

    /**
     * Keeps the newest files of one group within a size budget. Dates and sizes are read once into
     * a map, so the comparator sees fixed values during the sort. Files are ordered newest first
     * and sizes are summed; the newest is always kept, and later ones are deleted once the running
     * total reaches 41951232 bytes or when they are empty. Example: sizes 10, 10, 10, 10, 5 MiB
     * give totals up to 40 MiB, all kept, then 45 MiB, so the last file is deleted, and after that
     * every older file goes too.
     */
    private fun deleteOldFiles(files: Array<File>?) {
        if (files.isNullOrEmpty()) {
            return
        }

        val dates = LinkedHashMap<File, Pair<Long, Long>>()

        for (f in files) {
            dates[f] = Pair(f.lastModified(), f.length())
        }

        val emptyPair = Pair(0L, 0L)
        val dateCompare = Comparator<File> { lhs: File, rhs: File ->
            val ld = dates.getOrElse(lhs, { emptyPair }).first
            val rd = dates.getOrElse(rhs, { emptyPair }).first
            rd.compareTo(ld)
        }

        Arrays.sort(files, dateCompare)
        var total = 0L

        for ((i, file) in files.withIndex()) {
            // определим размер занимаемый логами
            val fileSize = dates.getOrElse(file, { emptyPair }).second
            total += fileSize

            if ((i != 0) && ((total >= (TOTAL_LOGS_MAX_SIZE - SINGLE_LOG_MAX_SIZE)) || (fileSize == 0L))) {
                try {
                    // The file currently being written is never deleted, even when it falls
                    // outside the budget.
                    if (file.absolutePath != fileLogFile?.absolutePath) {
                        file.delete()
                    }
                } catch (ex: Throwable) {
                    ex.printStackTrace()
                }
            }
        }
    }

    /**
     * Runs deleteOldFiles once per suffix group, so each group has its own budget. An empty
     * directory name is reported through Log.wtf with the current stack but still processed; a
     * missing or non-directory path is ignored.
     */
    protected fun cleanupFiles(dirName: String, filterSuffix: String?) {
        if (dirName == "") {
            Log.wtf("assert", "\n" + currentStackTrace)
        }
        val dir = File(dirName)

        if (!dir.isDirectory || !dir.exists()) {
            return
        }

        // With a filter only that one group is pruned. Without one, each group below is pruned
        // separately: both logger suffixes, logcat logs, dumps, files with one fixed zip suffix
        // and the logs_ upload archives.
        if (filterSuffix != null) {
            deleteOldFiles(dir.listFiles { pathname ->
                pathname.isFile && pathname.name.endsWith(filterSuffix)
            })

        } else {
            deleteOldFiles(dir.listFiles { pathname ->
                pathname.isFile && pathname.name.endsWith(Log.FN_TYPE_SUFFIX + "." + FN_LOG_EXTENSION)
            })

            deleteOldFiles(dir.listFiles { pathname ->
                pathname.isFile && pathname.name.endsWith(SipLog.FN_TYPE_SUFFIX + "." + FN_LOG_EXTENSION)
            })

            deleteOldFiles(dir.listFiles { pathname ->
                pathname.isFile && pathname.name.endsWith("_logcat." + FN_LOG_EXTENSION)
            })

            deleteOldFiles(dir.listFiles { pathname ->
                pathname.isFile && pathname.extension.equals(FN_DUMP_EXTENSION, ignoreCase = true)
            })

            deleteOldFiles(dir.listFiles { pathname ->
                pathname.isFile && pathname.name.endsWith("_trueconf.zip", ignoreCase = true)
            })

            deleteOldFiles(dir.listFiles { pathname ->
                pathname.isFile && pathname.name.startsWith(FN_LOG_PREFIX, ignoreCase = true) &&
                pathname.extension.equals(FN_ZIP_EXTENSION, ignoreCase = true)
            })
        }
    }

    /**
     * Logs an uncaught throwable at ERROR, tagged with the name of the thread that owns the
     * current thread's Looper, or null when the thread has no Looper.
     */
    protected fun fatal(trace: Throwable) {
        val curThread = Looper.myLooper()?.thread?.name

        log(AndroidLog.ERROR, curThread ?: "null", "fatal unhandled exception:", trace)
    }

    /**
     * Text block written into each newly opened file: device fields, heap usage, storage space,
     * build constants, start and running time, locale, OS version and the home-screen app.
     */
    protected fun getLogHeader(): String {
        return StringBuilder().apply {
            appendLine("Device info  :")
            appendLine("BOARD        : ${Build.BOARD}")
            appendLine("BRAND        : ${Build.BRAND}")
            appendLine("FINGERPRINT  : ${Build.FINGERPRINT}")
            appendLine("ID           : ${Build.ID}")
            appendLine("MANUFACTURER : ${Build.MANUFACTURER}")
            appendLine("MODEL        : ${Build.MODEL}")
            appendLine("PRODUCT      : ${Build.PRODUCT}")
            appendLine("TAGS         : ${Build.TAGS}")
            appendLine("TYPE         : ${Build.TYPE}")
            appendLine("USER         : ${Build.USER}")
            appendLine()

            appendLine("Java heap info:")

            val runtime = Runtime.getRuntime()
            val maxMem = runtime.maxMemory()
            val totalMem = runtime.totalMemory()
            val allocatedMem = totalMem - runtime.freeMemory()
            // Integer share of the maximum heap in use; for example, 48 MiB allocated of a 192 MiB
            // maximum gives 25.
            val percentage = (allocatedMem * 100 / maxMem).toInt()

            appendLine("Max           : $maxMem bytes (${formatFileSizeFloat(maxMem)})")
            appendLine("Size          : $totalMem bytes (${formatFileSizeFloat(totalMem)})")
            appendLine("Allocated     : $allocatedMem bytes (${formatFileSizeFloat(allocatedMem)})")
            appendLine("Occupied      : $percentage %")
            appendLine("-----------------------------")
            appendLine()

            val intFree = Paths.getFreeSpace()
            val extFree = Paths.getExternalFreeSpace()

            val intAvail = Paths.getAvailableSpace()
            val extAvail = Paths.getExternalAvailableSpace()

            appendLine("InternalStorage.available : $intAvail bytes (${formatFileSizeFloat(intAvail)})")
            appendLine("InternalStorage.free      : $intFree bytes (${formatFileSizeFloat(intFree)})")

            appendLine("ExternalStorage.available : $extAvail bytes (${formatFileSizeFloat(extAvail)})")
            appendLine("ExternalStorage.free      : $extFree bytes (${formatFileSizeFloat(extFree)})")
            appendLine("-----------------------------")
            appendLine()

            appendLine("APPLICATION_ID : ${BuildConfig.APPLICATION_ID}")
            appendLine("BUILD_TYPE     : ${BuildConfig.BUILD_TYPE}")
            appendLine("DEBUG          : ${BuildConfig.DEBUG}")
            appendLine("FLAVOR         : ${BuildConfig.FLAVOR}")
            appendLine("VERSION_CODE   : ${BuildConfig.VERSION_CODE}")
            appendLine("VERSION_NAME   : ${BuildConfig.VERSION_NAME}")
            appendLine()

            appendLine("App start time   : ${Clock.logTimeStamp(startTime)}")
            // Running time is the difference divided by 1000 and truncated.
            appendLine("App running time : ${(Clock.system() - startTime) / 1000} seconds")
            appendLine("OS Locale        : ${Locale.getDefault().isO3Language} (${Locale.getDefault().displayName})")
            appendLine("OS Version       : ${Build.VERSION.SDK_INT} ${Build.VERSION.RELEASE}")
            appendLine("OS Launcher App  : ${getLauncherPackageName()}")

            appendLine("=============================")
            appendLine()

        }.toString()
    }

    /**
     * Resolves which activity handles the HOME intent and reports its package with version code
     * and name. It returns an empty string before App is initialized or when nothing resolves.
     */
    private fun getLauncherPackageName(): String {
        if (App.isInitialized()) {
            val launchIntent = Intent(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
            }
            val launchPackage = App.instance
                .packageManager
                .resolveActivity(launchIntent, 0)
                ?.activityInfo
                ?.packageName

            return if (launchPackage != null) {
                val pkgInfo = App.instance.packageManager.getPackageInfo(launchPackage,
                    PackageManager.GET_META_DATA)
                "$launchPackage, v.${pkgInfo?.versionCode}, ${pkgInfo?.versionName}"

            } else {
                ""
            }
        } else {
            return ""
        }
    }

    /**
     * Shorter block written at close and before rotation, repeating the start and running time.
     */
    private fun getLogFooter(): String {
        return StringBuilder().apply {
            appendLine("App start time   : ${Clock.logTimeStamp(startTime)}")
            appendLine("App running time : ${(Clock.system() - startTime) / 1000} seconds")
            appendLine("=============================")
            appendLine()
        }.toString()
    }

    companion object {
        /**
         * The only public constant; the rest of this companion's constants are private to the
         * logger.
         */
        const val FN_LOG_EXTENSION = "log"

        private const val FN_DUMP_EXTENSION = "dump"
        private const val FN_ZIP_EXTENSION = "zip"
        private const val FN_LOG_PREFIX = "logs_"

        /**
         * Values for the upload functions' local sendState: nothing was zipped and sent, an upload
         * started, or the user cancelled in the UI variant.
         */
        private const val UPLOAD_STATE_NOTHING_TO_SEND = 0
        private const val UPLOAD_STATE_SENDING = 1
        private const val UPLOAD_STATE_CANCELLED = 2
        private const val TAG_UPLOAD = "LOG_UPLOAD"

        /**
         * Passed as both arguments of shutdownAndAwaitTermination when a file is closed.
         */
        private const val FLUSH_LOG_TIMEOUT = 5000L
        private const val ALLOW_USE_EXTERNAL_STORAGE = false

        private val lineSeparator = System.getProperty("line.separator")

        /**
         * Budget per file group, 52428800 bytes; pruning subtracts the single-file limit of
         * 10477568 bytes from it.
         */
        private val TOTAL_LOGS_MAX_SIZE = 50 * 1024 * 1024
        private val SINGLE_LOG_MAX_SIZE = 10 * 1024 * 1024 - 8 * 1024

        /**
         * Snapshot of one logger's modes, taken before an upload so the finally block can restore
         * them.
         */
        class LogEnabledState(
            val log:BaseLogger,
            val fileLogEnabled:Boolean,
            val consoleLogEnabled:Boolean
        )

        /**
         * Uploads without any UI, tied to a request id and device id. The first logger in logs
         * supplies the prune call and the archive directory, and with no loggers it returns at
         * once. Writes are stopped on all loggers before collecting, which closes their files with
         * footers; the finally block restores the modes, which opens fresh files.
         */
        @JvmStatic
        protected fun uploadReportNoUI(context: Context, logRequestId:String, deviceId:String,
                         comment: String?, email: String?,
                         vararg logs: BaseLogger
        ) {
            val curLog = logs.firstOrNull() ?: return

            // указание, был ли сформирован к отправке список логов
            var sendState = UPLOAD_STATE_NOTHING_TO_SEND
            val enableState = ArrayList<LogEnabledState>(logs.size)
            for (oneLog in logs) {
                val state = LogEnabledState(oneLog, oneLog.fileLogEnabled, oneLog.consoleLogEnabled)
                // Turning both modes off closes the open file and waits for its executor, so the
                // collected files are complete. Pruning then runs directly on this thread because
                // the queue is gone.
                oneLog.changeMode(false, false)
                enableState.add(state)
            }

            // clean old logs
            curLog.cleanupFiles(curLog.getFileDir(false), null)

            try {
                // Loggers sharing a directory are collected once, keyed by canonical path, so no
                // folder is added twice.
                val logsDirs = LinkedHashSet<String>()
                val attachedFileList = ArrayList<File>()
                // Attaches .log and .dump files plus files ending in one fixed zip suffix; logs_
                // archives from earlier uploads are not attached.
                val filterSuiteable: (File) -> Boolean = { file: File ->
                    file.isFile && (
                            file.extension.equals(FN_LOG_EXTENSION, ignoreCase = true) ||
                                    file.extension.equals(FN_DUMP_EXTENSION, ignoreCase = true) ||
                                    file.name.endsWith("_trueconf.zip"))
                }

                for (oneLog in logs) {
                    val oneLogDirName = oneLog.getFileDir(false)
                    val dir = File(oneLogDirName)

                    if (dir.isDirectory && dir.exists()) {
                        val dirCanonicalPath = dir.canonicalPath

                        if (!logsDirs.contains(dirCanonicalPath)) {
                            logsDirs.add(dirCanonicalPath)

                            val files = dir.listFiles(filterSuiteable)
                            AndroidLog.d(TAG_UPLOAD, "sending logs ${files?.size} from $oneLogDirName")

                            if (files != null) {
                                attachedFileList.addAll(files)
                            }
                        }
                    }
                }

                // An optional logs.zip in a folder named after the app on external storage is
                // attached when present, and any error there is ignored.
                try {
                    val ext = File(
                        Environment.getExternalStorageDirectory(),
                        context.getString(R.string.app_name)
                    )
                    val extLogs = File(ext, "logs.zip")
                    if (extLogs.exists()) {
                        attachedFileList.add(extLogs)
                    }
                } catch (ignored: Throwable) {
                }

                if (attachedFileList.isNotEmpty()) {
                    // A blank comment becomes null, so the archive gets no comment entry.
                    val preparedComment = comment?.takeIf { it.isNotBlank() }
                    val zipFile = zipFiles(preparedComment, attachedFileList, curLog.getFileDir(false))

                    // Nothing is sent when zipping failed or produced an empty file; sendState
                    // then stays at nothing-to-send.
                    if (zipFile != null && zipFile.length() > 0) {
                        sendState = UPLOAD_STATE_SENDING
                        // Credentials come from the Profile registered in Injekt.
                        val profile = Injekt.get<Profile>()
                        val appCredentials = HttpCredentials(
                            profile.credentials.account,
                            profile.credentials.password
                        )
                        // Both callbacks delete the archive, whether the upload succeeded or
                        // failed.
                        val uploadLogsApi = OneShotApi.UploadBugreport(zipFile,
                            deviceId = deviceId,
                            requestId = logRequestId,
                            fromAddress = email?.takeIfNotEmpty())
                            .onSuccess { response, result ->
                                // чистим за собой
                                try {
                                    zipFile.delete()
                                } catch (ex: Throwable) {
                                    Log.e("Utils.suppress", ex.message, ex)
                                }
                                // sendState always holds the sending value by the time either
                                // callback logs it.
                                AndroidLog.d(TAG_UPLOAD, "logs sent, code: " + sendState + ", " + response.statusCode)
                            }
                            .onError { response, error ->
                                // чистим за собой
                                try {
                                    zipFile.delete()
                                } catch (ex: Throwable) {
                                    Log.e("Utils.suppress", ex.message, ex)
                                }

                                // A 200 status reported through onError is treated as no error and
                                // only logged as sent.
                                val errorReceived = if (response?.statusCode == 200) {
                                    null
                                } else {
                                    error
                                }

                                if (errorReceived != null) {
                                    AndroidLog.w(TAG_UPLOAD, error.toString())
                                    val httpBody = response?.body ?: ""
                                    AndroidLog.w(TAG_UPLOAD, httpBody)
                                }

                                AndroidLog.d(TAG_UPLOAD, "logs sent, code: " + sendState + ", " + response?.statusCode)
                            }

                        OneShotApi.run(context, TAG_UPLOAD, uploadLogsApi, appCredentials)
                    }
                }

            } finally {
                // возвращаем обратно все настройки
                enableState.forEach { oneLog ->
                    oneLog.log.changeMode(oneLog.fileLogEnabled, oneLog.consoleLogEnabled)
                }

                // Logged when no archive was built or sending never started.
                if (sendState == UPLOAD_STATE_NOTHING_TO_SEND) {
                    AndroidLog.w(TAG_UPLOAD, "не найдено данных для отправки, code: $sendState")
                }
            }
        }

        /**
         * UI variant: same collection, pruning and zipping as uploadReportNoUI, but it shows a
         * cancellable progress dialog and then a result dialog, and reports through completion.
         * With no loggers completion(false) is called at once. The finally block runs when this
         * function's body ends; the dialogs and completion can come later from the upload
         * callbacks.
         */
        @JvmStatic
        protected fun uploadReport(activity: Activity, isFeedback:Boolean,
                         comment: String?, email: String?, completion: (success: Boolean) -> Unit,
                         vararg logs: BaseLogger
        ) {
            val curLog = logs.firstOrNull() ?: return completion(false)
            val path = curLog.getFileDir(false)

            // указание, был ли сформирован к отправке список логов
            var sendState = UPLOAD_STATE_NOTHING_TO_SEND
            val enableState = ArrayList<LogEnabledState>(logs.size)
            for (oneLog in logs) {
                val state = LogEnabledState(oneLog, oneLog.fileLogEnabled, oneLog.consoleLogEnabled)
                oneLog.changeMode(false, false)
                enableState.add(state)
            }

            curLog.cleanupFiles(curLog.getFileDir(false), null)

            try {
                val logsDirs = LinkedHashSet<String>()
                val attachedFileList = ArrayList<File>()
                val filterSuiteable: (File) -> Boolean = { file: File ->
                    file.isFile && (
                            file.extension.equals(FN_LOG_EXTENSION, ignoreCase = true) ||
                                    file.extension.equals(FN_DUMP_EXTENSION, ignoreCase = true) ||
                                    file.name.endsWith("_trueconf.zip"))
                }

                for (oneLog in logs) {
                    val oneLogDirName = oneLog.getFileDir(false)
                    val dir = File(oneLogDirName)

                    if (dir.isDirectory && dir.exists()) {
                        val dirCanonicalPath = dir.canonicalPath

                        if (!logsDirs.contains(dirCanonicalPath)) {
                            logsDirs.add(dirCanonicalPath)

                            val files = dir.listFiles(filterSuiteable)

                            AndroidLog.d(TAG_UPLOAD, "sending logs ${files?.size} from $oneLogDirName")
                            if (files != null) {
                                attachedFileList.addAll(files)
                            }
                        }
                    }
                }

                try {
                    val ext = File(
                        Environment.getExternalStorageDirectory(),
                        activity.getString(R.string.app_name)
                    )
                    val extLogs = File(ext, "logs.zip")
                    if (extLogs.exists()) {
                        attachedFileList.add(extLogs)
                    }
                } catch (ignored: Throwable) {
                }

                if (attachedFileList.isNotEmpty()) {
                    val preparedComment = comment?.takeIf { it.isNotBlank() }
                    val zipFile = zipFiles(preparedComment, attachedFileList, path)

                    if (zipFile != null && zipFile.length() > 0) {
                        sendState = UPLOAD_STATE_SENDING

                        val strPopup = if (isFeedback) {
                            com.pelmebex.talker.R.string.feedback_sending
                        } else {
                            com.pelmebex.talker.R.string.log_uploading
                        }

                        // Declared before the dialog so the cancel listener can cancel the request
                        // once it is assigned below.
                        var uploadLogsApi: OneShotApi.OneShotAction<Responses.UploadBugreport>? = null

                        // диалог отправки
                        val progressDlg = IndeterminateProgressDialog(activity).apply {
                            setMessage(activity.getString(strPopup))
                            setButton(
                                DialogInterface.BUTTON_NEGATIVE,
                                activity.getString(com.pelmebex.talker.R.string.btn_cancel)
                            ) { dialog, _ -> dialog.cancel() }
                        }

                        // Cancelling marks the state, cancels the request and reports failure;
                        // handleUploadResponse checks that state and then skips the result dialog.
                        progressDlg.setOnCancelListener {
                            sendState = UPLOAD_STATE_CANCELLED
                            uploadLogsApi?.cancel()
                            uploadLogsApi = null
                            completion(false)
                        }
                        progressDlg.show()

                        val appCredentials =
                            Injekt.get<Profile>().credentials.let { HttpCredentials(it.account, it.password) }

                        // Common end of both callbacks: clears the request, deletes the archive,
                        // logs the outcome, closes the progress dialog and, unless cancelled,
                        // shows a dialog whose OK button calls completion with the result.
                        fun handleUploadResponse(
                            response: HttpResponse?,
                            result: Responses.UploadBugreport?,
                            error: Throwable?,
                            zipFile: File,
                            progressDlg: IndeterminateProgressDialog
                        ) {
                            uploadLogsApi = null

                            // чистим за собой
                            try {
                                zipFile.delete()
                            } catch (ex: Throwable) {
                                Log.e("Utils.suppress", ex.message, ex)
                            }

                            // в лог выводим ошибку
                            AndroidLog.w(TAG_UPLOAD, error.toString())
                            val httpBody = response?.body ?: ""
                            AndroidLog.w(TAG_UPLOAD, httpBody)
                            AndroidLog.d(TAG_UPLOAD, "logs sent, code: " + sendState + ", " + response?.statusCode)

                            // закрываем и показываем сообщение
                            progressDlg.dismiss()

                            if (sendState != UPLOAD_STATE_CANCELLED) {
                                var success = true
                                var title: String? = null
                                // Success needs no error and a response with status 200. Example:
                                // a 500 response gives success false and a message built from the
                                // status and body; no response and no error gives a
                                // network-failure message.
                                val message = if ((error == null) && (response != null)) {
                                    if (response.statusCode == 200) {
                                        if (!isFeedback) {
                                            title = activity.getString(com.pelmebex.talker.R.string.bugreport_sent_title)
                                        }

                                        val msgId = if (isFeedback) {
                                            com.pelmebex.talker.R.string.feedback_sending_ok
                                        } else {
                                            com.pelmebex.talker.R.string.bugreport_sent
                                        }
                                        // The success text is formatted with the email, empty when
                                        // null, and the ticket id from the result.
                                        activity.getString(msgId, email ?: "", result?.ticketId ?: "")
                                    } else {
                                        success = false
                                        toText(
                                            EllevioApiErrors.toApiError(
                                                0,
                                                response.statusCode,
                                                response.body
                                            )
                                        )
                                    }
                                } else {
                                    success = false

                                    if (error == null) {
                                        toText(HttpErrors.NetworkFailure())
                                    } else {
                                        toText(error)
                                    }
                                }

                                val db = AlertDialog.Builder(activity)
                                    .setTitle(title)
                                    .setMessage(message)
                                    .setPositiveButton(android.R.string.ok) { dialog, _ ->
                                        dialog.dismiss()
                                        completion(success)
                                    }.createThemedYesNo()

                                db.show()
                            } else {
                                completion(false)
                            }
                        }

                        // onError with status 200 is passed on with a null error, so it counts as
                        // success; result is null there, so the ticket id is empty.
                        uploadLogsApi = OneShotApi.UploadBugreport(
                            zipFile,
                            deviceId = null,
                            requestId = null,
                            fromAddress = email?.takeIfNotEmpty()
                        ).onSuccess { response, result ->
                            handleUploadResponse(response, result, null, zipFile, progressDlg)

                        }.onError { response, error ->
                            val errorReceived = if (response?.statusCode == 200) {
                                null
                            } else {
                                error
                            }
                            handleUploadResponse(response, null, errorReceived, zipFile, progressDlg)
                        }

                        OneShotApi.run(activity, TAG_UPLOAD, uploadLogsApi!!, appCredentials)
                    }
                }

            } finally {
                // возвращаем обратно все настройки
                enableState.forEach { oneLog ->
                    oneLog.log.changeMode(oneLog.fileLogEnabled, oneLog.consoleLogEnabled)
                }

                // Covers no matching files, a failed or empty archive and exceptions raised before
                // sending: the user sees a failure message and completion(false) is called.
                if (sendState == UPLOAD_STATE_NOTHING_TO_SEND) {
                    AndroidLog.w(TAG_UPLOAD, "не найдено данных для отправки, code: $sendState")

                    val strPopup = if (isFeedback) {
                        activity.getString(com.pelmebex.talker.R.string.error_service_unavailable, -1)
                    } else {
                        activity.getString(com.pelmebex.talker.R.string.log_upload_fail)
                    }

                    AlertDialog.Builder(activity).logged
                        .setMessage(strPopup)
                        .setPositiveButton(android.R.string.ok) { dialog, _ ->  dialog.dismiss() }
                        .createThemedYesNo().show()

                    completion(false)
                }
            }
        }

        /**
         * Writes every file into a new logs_ archive with a timestamp in dir, preceded by
         * comment.txt in UTF-8 when a comment is given. Returns null if creating or finishing the
         * archive throws.
         */
        private fun zipFiles(comment: String?, fileList: List<File>, dir: String): File? {
            var zipFile: File? = null

            try {
                val newFile = File(dir, FN_LOG_PREFIX + Clock.timeStampForFileName() + "." + FN_ZIP_EXTENSION)
                val data = ByteArray(2048)

                val out = ZipOutputStream(BufferedOutputStream(FileOutputStream(newFile, false)))
                try {
                    // добавим комментарий
                    if (comment != null) {
                        out.putNextEntry(ZipEntry("comment.txt"))
                        out.write(comment.toByteArray(Charsets.UTF_8))
                        out.closeEntry()
                    }

                    // Uncompressed bytes copied so far; it is checked after each file, so the file
                    // that crosses 100 MiB is still included and the rest are left out. Example:
                    // files of 60 and 50 MiB are both added, and a third is not.
                    var total: Long = 0
                    // все файлы
                    for (file in fileList) {
                        var fi: InputStream? = null

                        // A file that fails while being added is skipped and the loop continues;
                        // part of its content may already be in its entry.
                        try {
                            val entry = ZipEntry(file.name)

                            out.putNextEntry(entry)
                            fi = BufferedInputStream(FileInputStream(file))

                            // Copies through the shared 2048-byte buffer until read returns -1.
                            do {
                                val count = fi.read(data)

                                if (count >= 0) {
                                    out.write(data, 0, count)
                                    total += count.toLong()
                                }
                            } while (count >= 0)

                        } catch (e: Exception) {
                            // файл, который не удалось прочитать, пропускаем
                        } finally {
                            // Closes the entry even after a failure so the next putNextEntry can
                            // start.
                            out.closeEntry()
                            fi?.close()
                        }

                        if (total > 100 * 1024 * 1024) {
                            break
                        }
                    }
                } finally {
                    out.close()
                }

                // Set only after the stream closed without error.
                zipFile = newFile

            } catch (e: Exception) {
                AndroidLog.e(TAG_UPLOAD, e.message, e)
            }

            return zipFile
        }
    }
}
