/*
 * Queues log lines from any thread and writes them, on one background thread per logger, to
 * size-limited files, while also echoing them to the Android console; the companion prunes old
 * files and packs logs into a zip for upload. log() formats a message, appends a LogItem to a
 * lock-guarded linked list, and submits writeTask to the executor that openLogFile created when no
 * drain is pending. writeTask empties the list through printToFile and starts a new file once the
 * current one passes the size limit. changeMode opens or closes that executor, and closeLogFile
 * blocks until queued work and the footer are done. produceLogZip switches the given loggers off,
 * prunes and collects files, zips them and restores the saved modes; uploadReport sends that zip
 * and deletes it.
 */
package ellevio.log

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import android.util.Log
import com.pelmebex.talker.App
import com.pelmebex.talker.BuildConfig
import com.pelmebex.talker.R
import ellevio.api.OneShotApi
import ellevio.config.BuildType
import ellevio.errors.NetworkException
import ellevio.messenger.AuthStorage
import ellevio.singletons.BriefLog
import ellevio.singletons.Clock
import ellevio.singletons.Paths
import ellevio.singletons.SipLog
import ellevio.utils.breakInDebug
import ellevio.utils.formatFileSizeFloat
import ellevio.utils.getCurrentStackTrace
import ellevio.utils.getNameTag
import ellevio.utils.getStringValue
import ellevio.utils.shutdownAndAwaitTermination
import ellevio.utils.takeIfNotEmpty
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileFilter
import java.io.FileOutputStream
import java.io.InputStream
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Subclasses supply tagApp, the onOpenFile/onCloseFile hooks that receive header and footer text,
 * and FN_TYPE_SUFFIX, which selects the file names this logger writes and prunes.
 */
abstract class BaseLogger {
    /**
     * Single-thread executor that does all file work; it is non-null exactly while file logging is
     * on, since fileLogEnabled is derived from it.
     */
    private var queue: ExecutorService? = null
    /**
     * Assigned only by tasks running on the executor (open, rotate, close); it is null before the
     * open task runs or when creating the file threw, and popped items are then dropped unwritten.
     */
    private var logFile: LogFile? = null
    protected var consoleLogEnabled: Boolean = false
    /**
     * Lowest priority echoed to the console, compared with >=; with the default 0, every Android
     * level passes.
     */
    protected var consoleLogLevel: Int = 0
    /**
     * Clock.system() at construction; the header and footer measure running time from it.
     */
    private val startTime: Long = Clock.system()
    /**
     * Reads true as soon as openLogFile stores the executor, even before the file itself exists.
     */
    internal var fileLogEnabled: Boolean
        get() = queue != null
        /**
         * Any assignment first closes the current file, so setting true while already on ends the
         * old file and starts a new one with a fresh timestamped name.
         */
        private set(value) {
            if (queue != null) closeLogFile()
            if (value)
            {
                openLogFile()
                // Runs on the calling thread right after the open is submitted, so the new file
                // may not exist yet when pruning runs.
                cleanupFiles(FN_TYPE_SUFFIX)
            }
        }

    private fun buildQueue(): ExecutorService {
        // One worker thread keeps writes, rotation and close in submission order; the thread is
        // named after the concrete subclass.
        return Executors.newSingleThreadExecutor(object : ThreadFactory {
            override fun newThread(r: Runnable): Thread {
                return Thread(r, this@BaseLogger.javaClass.simpleName)
            }
        })
    }

    private fun openLogFile() {
        val pool = buildQueue()
        queue = pool
        // File creation is the executor's first task, so any writeTask submitted later finds
        // logFile set, or null if creation threw.
        pool.submit {
            try {
                logFile = LogFile(getLogFileName(), false)
                onOpenFile(getLogHeader())
            } catch (th: Throwable) {
                Log.e(tagApp, "can't create log file", th)
            }
        }
    }

    /**
     * Blocks the caller until queued writes, the footer hook and the close have finished on the
     * old executor, or until the FLUSH_LOG_TIMEOUT waits run out.
     */
    fun closeLogFile() {
        val pool = queue
        // Clearing queue first makes fileLogEnabled false at once, so log() stops queueing items
        // for the file being closed; under log()'s lock, so no submit lands after the shutdown below.
        synchronized(writeQueueLock) { queue = null }
        // Queued behind any pending writeTask, which keeps draining until the list is empty, so
        // items already in the list are written before the footer.
        pool?.submit {
            try {
                if (logFile != null) {
                    onCloseFile(getLogFooter())
                }
                logFile?.close()
            } catch (th: Throwable) {
                Log.e(tagApp, "can't close log file", th)
            }
            // Cleared even when closing threw, so printToFile and writeTask skip writing from this
            // point on.
            logFile = null
        }

        if (pool != null) {
            shutdownAndAwaitTermination(
                pool,
                FLUSH_LOG_TIMEOUT,
                FLUSH_LOG_TIMEOUT,
            )
        }
    }

    /**
     * Asynchronous: it only queues a flush behind writes already submitted, and does nothing while
     * file logging is off. It submits under log()'s lock, so no flush lands after closeLogFile's
     * shutdown.
     */
    fun flush() {
        synchronized(writeQueueLock) {
            queue?.submit {
                logFile?.flush()
            }
        }
    }

    /**
     * The console flag changes at once; the file flag goes through the setter, which may block in
     * closeLogFile.
     */
    fun changeMode(enableFileLog: Boolean, enableConsoleLog: Boolean) {
        consoleLogEnabled = enableConsoleLog
        fileLogEnabled = enableFileLog
    }

    /**
     * Writes one line as timestamp, level, tag, ": " and message; only msg gets withPD, and the
     * prefix parts pass false. Example: a WARN from tag Net with msg timeout becomes <timestamp>
     * W/Net: timeout.
     */
    protected fun printToFile(timestamp: Long, level: Int, tag: String, msg: String, withPD: Boolean) {
        val levelStr = when (level) {
            Log.VERBOSE -> " V/"
            Log.DEBUG -> " D/"
            Log.INFO -> " I/"
            Log.WARN -> " W/"
            Log.ERROR -> " E/" // format E/tag: message
            Log.ASSERT -> " A/"
            else -> " ?/"
        }
        // Only called from the write task after a logFile check; a null logFile here skips the
        // write.
        val lf = this.logFile ?: return
        try {
            lf.print(Clock.logTimeStamp(timestamp), false)
            lf.print(levelStr, false)
            lf.print(tag, false)
            lf.print(": ", false)
            lf.print(msg, withPD)
            lf.println()
            // ERROR and ASSERT lines are flushed at once; other levels wait for the file's own
            // buffering or an explicit flush().
            if (level == Log.ERROR || level == Log.ASSERT) {
                lf.flush()
            }
        } catch (tr: Throwable) {
            if (BuildType.devFeatures.logs.logcat)
                Log.e(tag, formatLogMessage(msg, tr), tr)
        }
    }

    /**
     * Head of a singly linked FIFO of pending items; this field, the tail, the count and
     * writeTaskActive are read and changed only under writeQueueLock.
     */
    private var writeQueue: LogItem? = null
    private var writeQueueLast: LogItem? = null
    private var writeQueueLen = 0
    /**
     * Set when log() submits writeTask and cleared when writeTask finds the list empty, so log()
     * submits a new drain only when none is pending.
     */
    private var writeTaskActive: Boolean = false
    private val writeQueueLock = Object()

    /**
     * Caller must hold writeQueueLock; returns null on an empty list and clears the tail when the
     * last item leaves.
     */
    private fun popWriteItem(): LogItem? {
        val item = writeQueue
        writeQueue = item?.next
        if (writeQueue == null)
            writeQueueLast = null
        if (item != null) {
            --writeQueueLen
        }
        return item
    }

    /**
     * Caller must hold writeQueueLock; appends at the tail in constant time, so items keep the
     * order in which log() was called.
     */
    private fun pushWriteItem(item: LogItem) {
        writeQueueLast?.let { it.next = item }
        writeQueueLast = item
        if (writeQueue == null)
            writeQueue = item
        ++writeQueueLen
    }

    /**
     * Pops one item per lock hold and writes outside the lock, so log() callers wait only for the
     * push, not for disk.
     */
    private val writeTask = Runnable {
        // Counts items taken in this run; it resets only when the truncation below fires.
        var danger = 0
        while (true) {
            val logItem: LogItem
            synchronized(writeQueueLock) {
                val local = popWriteItem()
                if (local == null) {
                    writeTaskActive = false
                    return@Runnable
                }
                // Trace: danger is checked before it is incremented, so 5001 items are written
                // first. On the 5002nd pop, the popped item and everything behind it are replaced
                // by one ERROR marker, whose count is the list length left after that pop.
                // Draining then continues with items pushed later.
                if (danger > 5000) {
                    // too many items written in a row: drop the rest of the queue
                    logItem = LogItem(
                        Clock.local(),
                        Log.ERROR, "LOG",
                        "---- LOG PRESSURE IS TOO HIGH. ${writeQueueLen} TRUNCATED", false, null);
                    // The marker is echoed to the console here because it never went through
                    // log().
                    if (consoleLogEnabled && logItem.priority >= consoleLogLevel) {
                        Log.println(logItem.priority, logItem.tag, logItem.msg)
                    }
                    writeQueueLen = 0
                    writeQueue = null
                    writeQueueLast = null
                    danger = 0
                } else {
                    logItem = local
                }
            }
            ++danger

            // With no open file, the item is still consumed and lost.
            if (logFile != null) {
                printToFile(
                    logItem.timestamp,
                    logItem.priority,
                    logItem.tag,
                    logItem.msg,
                    logItem.hasPD
                )
                // Size is checked after every write; above SINGLE_LOG_MAX_SIZE (10477568 bytes),
                // the file is rotated on this thread with footer, close, new name and header.
                val curLen = logFile?.length() ?: 0L
                if (curLen > SINGLE_LOG_MAX_SIZE) {
                    // reopen to continue in a new file
                    try {
                        onCloseFile(getLogFooter())
                        logFile?.close()
                    } catch (th: Throwable) {
                        Log.e(tagApp, "can't close log file", th)
                    }
                    logFile = null
                    try {
                        logFile = LogFile(getLogFileName(), false)
                        onOpenFile(getLogHeader())
                    } catch (th: Throwable) {
                        Log.e(tagApp, "can't create log file", th)
                    }
                    // Pruning after each rotation keeps this logger's files within the budget
                    // enforced by deleteOldFiles.
                    cleanupFiles(FN_TYPE_SUFFIX)
                }
            }
        }
    }

    /**
     * One pending line plus the mutable next link of the write list; msg is already formatted, and
     * timestamp is Clock.local() taken at log() time, not at write time.
     */
    class LogItem(
        val timestamp: Long,
        val priority: Int,
        val tag: String,
        val msg: String,
        val hasPD: Boolean,
        var next: LogItem?
    ) {}

    /**
     * Prefixes the current Looper thread's name and appends a stack trace where relevant; only
     * threads with a Looper get a name. Examples: a thread Worker with a Looper, msg x and no
     * throwable gives Worker : x. The main thread with a throwable gives x, a line separator and
     * the trace. A thread without a Looper and no throwable returns x unchanged.
     */
    private fun formatLogMessage(msg: String, tr: Throwable?): String {
        val wasUi = Looper.myLooper() == Looper.getMainLooper()
        if (tr != null || !wasUi) {
            val nam = Looper.myLooper()?.thread?.name ?: ""
            return if (tr != null) {
                // If building the trace text throws, the result becomes the thread name, fatal
                // error and the trace of that new failure.
                try {
                    return if (!wasUi && nam.isNotEmpty())
                        "$nam : $msg" + lineSeparator + Log.getStackTraceString(tr)
                    else
                        msg + lineSeparator + Log.getStackTraceString(tr)
                } catch (th: Throwable) {
                    "$nam fatal error" + lineSeparator + Log.getStackTraceString(th)
                }
            } else {
                // A thread with exactly this name is left unprefixed, but only when there is no
                // throwable.
                if (nam.isNotEmpty() && nam != "Service[CallService]") {
                    "$nam : $msg"
                } else {
                    msg
                }
            }
        }
        return msg
    }

    /**
     * Everything, console output included, is dropped until App reports it is initialized. The
     * console gets the raw msg without any trace, while the file gets formatLogMessage's result.
     */
    protected open fun log(priority: Int, tag: String, msg: String, hasPD: Boolean, tr: Throwable?) {
        if (!App.isInitialized())
            return

        if (consoleLogEnabled && priority >= consoleLogLevel) {
            Log.println(priority, tag, msg)
        }
        // fileLogEnabled is read before taking the lock. If the executor is gone by the submit,
        // writeTaskActive stays false and the item waits in the list until a later log() submits
        // to a live executor.
        if (fileLogEnabled) {
            val processedMsg = formatLogMessage(msg, tr)
            val logItem = LogItem(Clock.local(), priority, tag, processedMsg, hasPD, null);
            synchronized(writeQueueLock) {
                pushWriteItem(logItem)
                if (!writeTaskActive) {
                    writeTaskActive = queue?.submit(writeTask) != null
                }
            }
        }
    }

    /**
     * Delegates to the open file; returns null while no file is open.
     */
    fun getPDKey(key: String) = logFile?.getPDKey(key)

    /**
     * Each helper below maps to one Android priority. vP, p, iP, wP, eP and wtfP pass hasPD =
     * true, and a null msg becomes an empty string.
     */
    fun vP(tag: String, msg: String?, tr: Throwable? = null) =
        log(Log.VERBOSE, tag, msg ?: "", true, tr)

    fun v(tag: String, msg: String?, tr: Throwable? = null) =
        log(Log.VERBOSE, tag, msg ?: "", false, tr)

    fun p(tag: String, msg: String?, tr: Throwable? = null) =
        log(Log.DEBUG, tag, msg ?: "", true, tr)

    fun d(tag: String, msg: String?, tr: Throwable? = null) =
        log(Log.DEBUG, tag, msg ?: "", false, tr)

    fun iP(tag: String, msg: String?, tr: Throwable? = null) =
        log(Log.INFO, tag, msg ?: "", true, tr)

    fun i(tag: String, msg: String?) = log(Log.INFO, tag, msg ?: "", false, null)

    fun wP(tag: String, msg: String?, tr: Throwable? = null) =
        log(Log.WARN, tag, msg ?: "", true, tr)

    /**
     * Uses the throwable's message as the text, or an empty string when it has none;
     * formatLogMessage still appends the trace for the file.
     */
    fun w(tag: String, tr: Throwable) = log(Log.WARN, tag, tr.message ?: "", false, tr)

    fun w(tag: String, msg: String?, tr: Throwable? = null) =
        log(Log.WARN, tag, msg ?: "", false, tr)

    fun eP(tag: String, msg: String?, tr: Throwable? = null) =
        log(Log.ERROR, tag, msg ?: "", true, tr)

    fun eP(tag: String, tr: Throwable) =
        log(Log.ERROR, tag, tr.message ?: "", true, tr)

    fun e(tag: String, e: Throwable) =
        log(Log.ERROR, tag, e.message ?: "", false, e)

    fun e(tag: String, msg: String?) = log(Log.ERROR, tag, msg ?: "", false, null)

    fun e(tag: String, msg: String, tr: Throwable?) =
        log(Log.ERROR, tag, msg, false, tr)

    fun wtfP(tag: String, msg: String?, tr: Throwable? = null) =
        log(Log.ASSERT, tag, msg ?: "", true, tr)

    fun wtf(tag: String, tr: Throwable) = log(Log.ASSERT, tag, tr.message ?: "", false, tr)

    fun wtf(tag: String, msg: String?, tr: Throwable? = null) =
        log(Log.ASSERT, tag, msg ?: "", false, tr)

    private fun copyLogFile(f: File, destDir: String): Boolean {
        try {
            val targetFile = File(destDir, f.name)
            return f.isFile && f.absolutePath.compareTo(targetFile.absolutePath)
                .let { it != 0 && f.copyTo(targetFile).length() == f.length() }
        } catch (e: Exception) {
            Log.e(tagApp, e.message, e)
            return false
        }
    }

    /**
     * Platform line separator placed between message and trace in formatLogMessage.
     */
    private val lineSeparator = System.getProperty("line.separator")
    /**
     * Path in the shared log directory, named with a fresh timestamp followed by filename.
     */
    fun getLogFile(filename: String) = File(LogFile.fileDir, Clock.timeStampForFileName() + filename)
    /**
     * Each call builds a name from the current time plus this logger's suffix; cleanupFiles finds
     * this logger's files by that suffix.
     */
    protected fun getLogFileName() = Clock.timeStampForFileName() + FN_TYPE_SUFFIX

    /**
     * Logs at ERROR, tagged with the current Looper thread's name, or with the text null when the
     * thread has no Looper.
     */
    protected fun fatal(tr: Throwable) {
        log(Log.ERROR, Looper.myLooper()?.thread?.name ?: "null", "fatal unhandled exception:", false, tr)
    }

    protected abstract val tagApp: String

    /**
     * Called on the executor thread with getLogHeader() right after a file opens and with
     * getLogFooter() before it closes, both at the first open and at each rotation.
     */
    protected abstract fun onOpenFile(header: String)
    protected abstract fun onCloseFile(footer: String)

    /**
     * Built each time a file opens, so its heap, storage and running-time figures describe that
     * moment, including each rotation, not app start.
     */
    protected fun getLogHeader(): String {
        val sb = StringBuilder()

        sb.append("Device info  :\n")
        sb.append("BOARD        : ").append(Build.BOARD).append('\n')
        sb.append("BRAND        : ").append(Build.BRAND).append('\n')
        sb.append("FINGERPRINT  : ").append(Build.FINGERPRINT).append('\n')
        sb.append("ID           : ").append(Build.ID).append('\n')
        sb.append("MANUFACTURER : ").append(Build.MANUFACTURER).append('\n')
        sb.append("MODEL        : ").append(Build.MODEL).append('\n')
        sb.append("PRODUCT      : ").append(Build.PRODUCT).append('\n')
        sb.append("TAGS         : ").append(Build.TAGS).append('\n')
        sb.append("TYPE         : ").append(Build.TYPE).append('\n')
        sb.append("USER         : ").append(Build.USER).append('\n')

        sb.append("\n").append("Java heap info:\n")
        val runtime = Runtime.getRuntime()
        val maxMemory = runtime.maxMemory()
        val totalMemory = runtime.totalMemory()
        val allocatedMemory = totalMemory - runtime.freeMemory()
        // Integer percent of the heap limit: with a max of 268435456 and 67108864 allocated, this
        // gives 25.
        val occupiedPercent = (allocatedMemory * 100 / maxMemory).toInt()
        sb.append("Max           : $maxMemory bytes (${formatFileSizeFloat(maxMemory)})")
            .append('\n')
        sb.append("Size          : $totalMemory bytes (${formatFileSizeFloat(totalMemory)})")
            .append('\n')
        sb.append("Allocated     : $allocatedMemory bytes (${formatFileSizeFloat(allocatedMemory)})")
            .append('\n')
        sb.append("Occupied      : $occupiedPercent %").append('\n')

        sb.append("-----------------------------").append('\n').append('\n')

        val freeSpaceInt: Long = Paths.freeSpace
        val freeSpaceExt: Long = Paths.externalFreeSpace
        val availableSpaceInt: Long = Paths.availableSpace
        val availableSpaceExt: Long = Paths.externalAvailableSpace

        sb.append(
            "InternalStorage.available : $availableSpaceInt bytes (${formatFileSizeFloat(availableSpaceInt)})"
        ).append('\n')
        sb.append(
            "InternalStorage.free      : $freeSpaceInt bytes (${formatFileSizeFloat(freeSpaceInt)})"
        ).append('\n')
        sb.append(
            "ExternalStorage.available : $availableSpaceExt bytes (${
                formatFileSizeFloat(availableSpaceExt)
            })"
        ).append('\n')
        sb.append(
            "ExternalStorage.free      : $freeSpaceExt bytes (${formatFileSizeFloat(freeSpaceExt)})"
        )

        sb.append('\n').append("-----------------------------").append('\n').append('\n')

        sb.append(BuildConfig.LOG_BUILD_CONFIG)
        sb.append('\n').append('\n')
        // Start time is the current local time minus the elapsed system time, which shows the
        // start in local time. Running time is whole seconds by integer division, so 59999 ms
        // prints 59.
        sb.append("App start time   : " + Clock.logTimeStamp(Clock.local() - (Clock.system() - startTime))).append('\n')
        sb.append("App running time : " + ((Clock.system() - startTime) / 1000) + " seconds")
            .append('\n')
        sb.append("OS Locale        : " + Locale.getDefault().isO3Language + " (${Locale.getDefault().displayName})")
            .append('\n')
        sb.append("OS Version       : " + Build.VERSION.SDK_INT + " ${Build.VERSION.RELEASE}")
            .append('\n')

        sb.append("OS Launcher App  : ${getLauncherPackageName()}")
            .append('\n')

        sb.append("=============================").append('\n').append('\n').append('\n').append('\n')

        return sb.toString()
    }

    /**
     * Returns packageName, v.<versionCode>, <versionName> for the default home-screen activity. It
     * returns an empty string when App is not initialized, nothing resolves, or any call throws.
     */
    private fun getLauncherPackageName(): String {
        return if (App.isInitialized()) {
            try {
                val i = Intent(Intent.ACTION_MAIN)
                i.addCategory(Intent.CATEGORY_HOME)
                val resolveInfo =  App.instance.packageManager.resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY)
                var result = ""
                if (resolveInfo != null) {
                    val packageName = resolveInfo.activityInfo?.packageName
                    if (packageName != null) {
                        val packageInfo = App.instance.packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA)
                        val verCode = packageInfo?.versionCode
                        val verName = packageInfo?.versionName
                        result = packageName + ", v." + verCode.toString() + ", " + verName
                    }
                }
                result
            } catch (e: Throwable) {
                ellevio.singletons.Log.e(getNameTag(this::class), e)
                ""
            }
        } else {
            ""
        }
    }

    /**
     * Passed to onCloseFile before each close or rotation; it repeats the start time and the
     * running time at that moment.
     */
    private fun getLogFooter(): String {
        val sb = StringBuilder()

        sb.append("App start time   : " + Clock.logTimeStamp(startTime)).append('\n')
        sb.append("App running time : " + ((Clock.system() - startTime) / 1000) + " seconds")
            .append('\n')

        sb.append("=============================").append('\n').append('\n')

        return sb.toString()
    }

    /**
     * cleanupFiles and listFilesWithNameSuffix select this logger's files as names ending in this
     * suffix plus .log or .logpd.
     */
    abstract val FN_TYPE_SUFFIX: String


    /**
     * Only CALL_COMPLAIN changes behaviour here, by setting the boolean flag in the upload
     * request.
     */
    enum class LogType {
        OTHER,
        ERROR,
        CALL_COMPLAIN,
        MESSAGE_COMPLAIN,
        REQUEST
    }

    companion object {
        /**
         * Passed as both timeouts to shutdownAndAwaitTermination in closeLogFile.
         */
        private const val FLUSH_LOG_TIMEOUT = 5000L
        private const val FN_LOG_PREFIX = "logs_"
        private const val FN_ZIP_EXTENSION = "zip"
        /**
         * 10485760 - 8192 = 10477568 bytes; a file is rotated once it grows past this.
         */
        private const val SINGLE_LOG_MAX_SIZE = 10L * 1024 * 1024 - 8 * 1024
        /**
         * 52428800 bytes; deleteOldFiles keeps the newest files of one type until their running
         * total reaches this minus one file's limit, which is 41951232 bytes.
         */
        private const val TOTAL_LOGS_MAX_SIZE = 50L * 1024 * 1024
        private const val UPLOAD_STATE_NOTHING_TO_SEND = 0
        private const val UPLOAD_STATE_SENDING = 1
        private const val UPLOAD_STATE_CANCELLED = 2
        private const val TAG_UPLOAD = "LOG_UPLOAD"

        /**
         * Calls flush on each listed logger in turn; on a BaseLogger, flush only queues the work
         * and returns.
         */
        fun flushAll() {
            VkSdkLog.flush()
            SipLog.flush()
            ellevio.singletons.Log.flush()
            BriefLog.flush()
        }

        /**
         * Runs on the IO dispatcher and returns null for an empty list, when no log files are
         * found, or on any failure while collecting or zipping.
         */
        @JvmStatic
        protected suspend fun produceLogZip(context: Context, comment: String?, logs: List<BaseLogger>): File? = withContext(Dispatchers.IO) {
            if (logs.isEmpty())
                return@withContext null

            val cacheDir = LogFile.fileDir
            // Saves each logger's modes and turns both off; the file part blocks in closeLogFile,
            // so footers are written and files closed before collection, unless the close waits
            // time out.
            val logsWasEnabled = logs.map {
                val fileEnabled = it.fileLogEnabled
                val consoleEnabled = it.consoleLogEnabled
                val result = LogEnabledState(it, fileEnabled, consoleEnabled)
                it.changeMode(false, false)
                result
            }

            // Prunes every log type and deletes all earlier logs_*.zip archives before the new one
            // is created.
            cleanupFiles(null)
            var result: File? = null
            try {
                val files = collectLogFiles(context, logs)

                if (!files.isEmpty()) {
                    // A null or blank comment adds no comment.txt entry.
                    result = zipFiles(comment?.takeIf { !it.isNullOrBlank() }, files, cacheDir)
                }
            } catch (th: Throwable) {
                // Modes are restored on failure too; re-enabling file logging opens a fresh file
                // rather than reopening the old one.
                logsWasEnabled.forEach {
                    it.log.changeMode(it.fileLogEnabled, it.consoleLogEnabled)
                }
                return@withContext null
            }

            logsWasEnabled.forEach {
                it.log.changeMode(it.fileLogEnabled, it.consoleLogEnabled)
            }
            return@withContext result
        }

        /**
         * Produces the zip, uploads it, deletes it and returns the identifier from the parsed
         * reply, throwing on every other outcome.
         */
        @JvmStatic
        protected suspend fun uploadReport(
            context: Context, type: LogType, logRequestId: String, deviceId: String, comment: String?, email: String?,
            logs: List<BaseLogger>
        ): String? = withContext(Dispatchers.IO) {
            // Throws NoSuchElementException when there is nothing to send: no zip was produced, or
            // it has zero length.
            val zipFile: File = produceLogZip(context, comment, logs) ?: throw NoSuchElementException()
            val zipFileSize = zipFile.length()
            if (zipFileSize == 0L) {
                throw NoSuchElementException()
            }

            // The email is sent only when non-empty, and the last argument is true only for
            // CALL_COMPLAIN reports.
            val request: OneShotApi.UploadBugreport = OneShotApi.UploadBugreport(
                zipFile, deviceId, logRequestId,
                email?.takeIfNotEmpty(),
                type == LogType.CALL_COMPLAIN
            )

            val authStorage: AuthStorage = Injekt.get()
            // On any failure from launch, the zip is deleted and the original throwable is
            // rethrown; a failure to delete is logged, not thrown.
            val (response, bugreport) = try {
                OneShotApi.launch(
                    context,
                    TAG_UPLOAD,
                    request,
                    authStorage,
                    authStorage.talkOrAnonymousCredentials
                )
            } catch (th: Throwable) {
                Log.d(TAG_UPLOAD, "logs sending error: $th")
                try {
                    zipFile.delete()
                } catch (th: Throwable) {
                    ellevio.singletons.Log.e(getNameTag(this::class), th)
                }
                throw th
            }
            // On success the zip is likewise deleted, before the reply is checked.
            try {
                zipFile.delete()
            } catch (th: Throwable) {
                ellevio.singletons.Log.e(getNameTag(this::class), th)
            }

            // These upload messages go to android.util.Log, that is to logcat, not to the file
            // loggers.
            Log.w(TAG_UPLOAD, response.body ?: "")
            // When the parsed reply or its identifier is null, this throws MalformedResponse
            // carrying a localized message and the raw body.
            return@withContext bugreport?.ticketId ?: throw NetworkException.MalformedResponse(getStringValue(R.string.error_service_unavailable_try_again_later), response.body)
        }

        /**
         * The directory does not depend on the logger, so the canonical-path set means it is
         * listed once however many loggers are passed; the result is empty when it does not exist.
         */
        internal fun collectLogFiles(context: Context, logs: List<BaseLogger>): List<File> {
            val fileDirs = LinkedHashSet<String>()
            val listFiles = ArrayList<File>()
            logs.forEach {
                val logDir: String = LogFile.fileDir
                val logDirFile: File = File(logDir)

                if (!logDirFile.isDirectory || !logDirFile.exists())
                    return@forEach

                val path = logDirFile.canonicalPath!!

                if (fileDirs.contains(path))
                    return@forEach

                fileDirs.add(path)
                // Collects regular files ending in .log, .logpd or .dump, case-insensitively, in
                // descending path order.
                val files = logDirFile.listFiles(FileFilter { file ->
                    file.isFile && (file.extension.equals("log", ignoreCase = true) ||
                        file.extension.equals("logpd", ignoreCase = true) ||
                        file.extension.equals("dump", ignoreCase = true))
                })?.toList()?.sortedDescending()

                Log.d(TAG_UPLOAD, "sending logs " + files?.size + " from " + logDir)

                if (files != null) {
                    listFiles.addAll(files)
                }
            }
            return listFiles
        }

        /**
         * Writes cacheDir/logs_<timestamp>.zip, truncating any existing file of that name, and
         * returns null if opening or finishing the archive throws.
         */
        internal fun zipFiles(comment: String?, fileList: List<File>, cacheDir: String): File? {
            val file = File(cacheDir, FN_LOG_PREFIX + Clock.timeStampForFileName() + "." + FN_ZIP_EXTENSION)

            try {
                ZipOutputStream(BufferedOutputStream(FileOutputStream(file, false))).use { zos ->
                    val buffer = ByteArray(2048)

                    // The comment goes first, as a UTF-8 comment.txt entry.
                    if (comment != null) {
                        zos.putNextEntry(ZipEntry("comment.txt"))
                        zos.write(comment.toByteArray(Charsets.UTF_8))
                        zos.closeEntry()
                    }

                    // Each file is streamed in 2048-byte chunks. An exception from one file is
                    // swallowed, so that entry may be partial or empty, and the next file is still
                    // tried.
                    fileList.forEach { source ->
                        try {
                            var `is`: InputStream? = null
                            try {
                                zos.putNextEntry(ZipEntry(source.name))
                                `is` = source.inputStream().buffered()
                                var count: Int
                                do {
                                    count = `is`.read(buffer)
                                    if (count >= 0) {
                                        zos.write(buffer, 0, count)
                                    }
                                } while (count >= 0)
                            } finally {
                                zos.closeEntry()
                                `is`?.close()
                            }
                        } catch (ignore: Exception) {}
                        // stop adding files once the archive gets too big
                        if (file.length() > 100L * 1024 * 1024) {
                            // Leaves use, which still closes the archive, and the trimmed zip is
                            // returned. The check compares the zip's on-disk size with 104857600
                            // bytes after each file.
                            return@use
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG_UPLOAD, e.message, e)
                return null
            }

            return file
        }

        /**
         * Case-insensitive match on names ending in <suffix>.log or <suffix>.logpd; returns null
         * when the folder cannot be listed.
         */
        private fun listFilesWithNameSuffix(folder: File, suffix: String): Array<File>? {
            val logMatchName = "$suffix.log"
            val logPdMatchName = "$suffix.logpd"
            return folder.listFiles(
                FileFilter { pathname ->
                    pathname.isFile && (pathname.name.endsWith(logMatchName, true) || pathname.name.endsWith(logPdMatchName, true))
                }
            )
        }

        /**
         * Sorts files newest first by lastModified and walks them, summing sizes. From the first
         * file whose running total reaches 41951232 bytes, every later, older file is deleted;
         * empty files after the newest are deleted regardless. Example with five 10000000-byte
         * files: totals of 10M to 40M stay under, the fifth reaches 50M and is deleted.
         */
        private fun deleteOldFiles(
            filesArg: Array<File>?,
            deleteAll: Boolean = false
        ) {
            val files = filesArg ?: return
            if (files.isEmpty())
                return
            val dummyPair = Pair(0L, 0L)
            // Timestamps and sizes are read once up front, so the sort comparator sees fixed
            // values even while files change.
            val mapWithFileAttrs =  files.fold(
                HashMap<File, Pair<Long, Long>>(files.size.coerceAtLeast(16)),
                { hashMap, next -> hashMap.put(next, Pair(next.lastModified(), next.length())); hashMap }
            )
            files.sortWith { o1, o2 -> mapWithFileAttrs.get(o1).run { this ?: dummyPair }.let { o1Pair -> mapWithFileAttrs.get(o2).run { this ?: dummyPair }.let { o2Pair -> o2Pair.first.compareTo(o1Pair.first) } } }

            var totalSize = 0L
            files.forEachIndexed { index, it ->
                val (lastModifiedMillis, fileSize) = mapWithFileAttrs.get(it) ?: dummyPair

                if (BuildType.devFeatures.logs.logcat) Log.d("Log", "#deleteOldFiles ${it.name} => lastModified: ${Clock.logTimeStamp(lastModifiedMillis)}, length: $fileSize")
                totalSize += fileSize

                // totalSize also counts deleted files, so once the threshold is reached it stays
                // reached for every older file.
                val deleteNeeded = deleteAll || totalSize >= TOTAL_LOGS_MAX_SIZE - SINGLE_LOG_MAX_SIZE
                // the newest file is kept unless everything has to go
                if ((deleteAll || index != 0) && (deleteNeeded || fileSize == 0L)) {
                    try {
                        // If opening the file for append throws, the file is left in place and the
                        // loop moves on.
                        FileOutputStream(it, true).close()
                    } catch (e: Throwable) {
                        return@forEachIndexed // произошла ошибка, но удалить скорее всего не удалось или настолько нежелательно, что к чёрту,
                    }

                    try {
                        it.delete()
                    } catch (tr: Throwable) {
                        tr.printStackTrace()
                    }
                }
            }

            if (BuildType.devFeatures.logs.logcat) Log.d("Log", "#deleteOldFiles totalSize = $totalSize")
        }

        /**
         * Pruning is per type. With a suffix, only that logger's files are pruned. With null, each
         * of five logger suffixes and the .dump files get their own separate budget, and all
         * logs_*.zip archives are deleted, the newest included.
         */
        fun cleanupFiles(filterSuffix: String?) {
            val FILE_PATH: String = LogFile.fileDir
            if (FILE_PATH == "") {
                ellevio.singletons.Log.wtf("assert", "" + "\n" + getCurrentStackTrace())
                breakInDebug()
            }
            val logDir: File = File(FILE_PATH)
            if (logDir.isDirectory && logDir.exists()) {
                if (filterSuffix != null) {
                    val files = listFilesWithNameSuffix(logDir, filterSuffix)
                    deleteOldFiles(files)
                } else {
                    val briefLogFiles = listFilesWithNameSuffix(logDir, BriefLog.FN_TYPE_SUFFIX)
                    deleteOldFiles(briefLogFiles)
                    val logLogFiles = listFilesWithNameSuffix(logDir, ellevio.singletons.Log.FN_TYPE_SUFFIX)
                    deleteOldFiles(logLogFiles)
                    val sipLogFiles = listFilesWithNameSuffix(logDir, SipLog.FN_TYPE_SUFFIX)
                    deleteOldFiles(sipLogFiles)
                    val vkLogFiles = listFilesWithNameSuffix(logDir, VkSdkLog.FN_TYPE_SUFFIX)
                    deleteOldFiles(vkLogFiles)
                    val logcatLogFiles = listFilesWithNameSuffix(logDir, LogCatLogger.FN_TYPE_SUFFIX)
                    deleteOldFiles(logcatLogFiles)

                    val dumpFiles = logDir.listFiles(FileFilter { pathname ->
                        pathname.isFile && pathname.extension.equals("dump", true)
                    })
                    deleteOldFiles(dumpFiles)

                    val zipFiles = logDir.listFiles(FileFilter { pathname ->
                        pathname.isFile && pathname.name.startsWith(FN_LOG_PREFIX, true) && pathname.extension.equals(
                            FN_ZIP_EXTENSION,
                            true
                        )
                    })

                    deleteOldFiles(zipFiles, true)
                }
            }
        }

        /**
         * Snapshot of one logger's modes taken before produceLogZip turned them off, used to
         * restore them afterwards.
         */
        class LogEnabledState(val log: BaseLogger, val fileLogEnabled: Boolean, val consoleLogEnabled: Boolean) {}
    }
}
