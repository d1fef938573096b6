/*
 * Application-wide logger that drops messages until App is initialized, copies errors, warnings
 * and asserts to BriefLog, and writes everything through BaseLogger. Its first use installs a
 * crash handler that chains to the previous default handler. Log archives and report uploads run
 * on the IO dispatcher: they dump the system log, bundle this log with SipLog, VkSdkLog and
 * BriefLog, then stamp a per-scope send time in the "logs-state" preferences.
 * nextUploadDelayMinutes reads that stamp to allow one upload per five minutes per scope.
 */
package ellevio.singletons

import android.content.Context
import android.content.SharedPreferences
import android.util.Log as AndroidLog

import com.pelmebex.talker.App

import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.system.exitProcess

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ellevio.config.BuildType
import ellevio.log.BaseLogger
import ellevio.log.LogCatLogger
import ellevio.log.LogFile
import ellevio.log.VkSdkLog
import ellevio.messenger.Profile

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

object Log : BaseLogger() {
    override val tagApp = "AppLogger"
    override val FN_TYPE_SUFFIX = "_app"
    private const val PREFERENCES_SENT_LIMIT_MS = 300_000 // 5 мин
    private const val PREFERENCES_SENT_TS = "sentTS:"
    /**
     * Captures the previous default handler before init replaces it, so the crash handler can
     * still pass crashes on to it.
     */
    private val loggingUncaughtExceptionHandler = LoggingUncaughtExceptionHandler(Thread.getDefaultUncaughtExceptionHandler())

    init {
        Thread.setDefaultUncaughtExceptionHandler(loggingUncaughtExceptionHandler)
    }

    override fun log(priority: Int, tag: String, msg: String, hasPD: Boolean, trace: Throwable?) {
        if (!App.isInitialized()) return
        // Only ERROR, WARN and ASSERT are mirrored to BriefLog. Lower priorities are written only
        // here.
        if (priority == AndroidLog.ERROR || priority == AndroidLog.WARN || priority == AndroidLog.ASSERT) BriefLog.logCopy(priority, tag, msg, hasPD, trace)
        super.log(priority, tag, msg, hasPD, trace)
    }

    /**
     * Writes through BaseLogger with neither the initialization check nor the BriefLog mirroring.
     */
    fun logCopy (priority: Int, tag: String, msg: String, hasPD: Boolean, trace: Throwable?) {
        super.log(priority, tag, msg, hasPD, trace)
    }

    /**
     * Headers and footers go both to logcat and straight into the file via printToFile.
     */
    override fun onOpenFile(header: String) {
        AndroidLog.println(AndroidLog.INFO, tagApp, header)
        printToFile(Clock.local(), AndroidLog.INFO, tagApp, header, false)
    }

    override fun onCloseFile(footer: String) {
        AndroidLog.println(AndroidLog.INFO, tagApp, footer)
        printToFile(Clock.local(), AndroidLog.INFO, tagApp, footer, false)
    }

    suspend fun produceLogZip(context: Context, comment: String?, scope: String = ""): File? {
        return withContext(Dispatchers.IO) {
            LogCatLogger.dumpSysLog()
            val logs = listOf(this@Log, SipLog, VkSdkLog, BriefLog)
            produceLogZip(context, comment, logs).also {
                // The timestamp is stamped even when the zip result is null, because also runs on
                // null too.
                updateUploadDelay(scope)
            }
        }
    }

    suspend fun uploadReport(context: Context, type: LogType, logRequestId: String, deviceId: String, comment: String?, email: String?, scope: String = ""): String? {
        return withContext(Dispatchers.IO) {
            LogCatLogger.dumpSysLog()
            val logs = listOf(this@Log, SipLog, VkSdkLog, BriefLog)
            uploadReport(context, type, logRequestId, deviceId, comment, email, logs).also {
                updateUploadDelay(scope)
            }
        }
    }

    private val prefs
        get() = App.instance.getSharedPreferences("logs-state", Context.MODE_PRIVATE)

    fun nextUploadDelayMinutes(scope: String = ""): Int? {
        val profile = Injekt.get<Profile>()
        return if (BuildType.devFeatures.logs.logsForTesters) {
            AndroidLog.println(AndroidLog.INFO, tagApp, "no log upload limits (build type)")
            null

        } else if (profile.productId in arrayOf("400062183", "3993843")) {
            AndroidLog.println(AndroidLog.INFO, tagApp, "no log upload limits (product-id)")
            null

        } else {
            cleanupUploadDelays()

            // A missing key reads as 0, so the remainder is far below zero and becomes null. A
            // send two minutes ago leaves 300000 - 120000 = 180000 ms.
            val delay = (PREFERENCES_SENT_LIMIT_MS - (Clock.system() - prefs.getLong(PREFERENCES_SENT_TS + scope, 0)))
                .let { if (it <= 0) null else it }
            // round up to whole minutes
            val delayMin = delay?.let { ((it + 60_000 - 1) / 60_000).toInt() }
            AndroidLog.println(AndroidLog.INFO, tagApp, "log upload limit = $delayMin min")
            delayMin
        }
    }

    fun updateUploadDelay(scope: String) {
        prefs.edit().putLong(PREFERENCES_SENT_TS + scope, Clock.system()).apply()
    }

    // drops upload timestamps whose limit has already expired
    private fun cleanupUploadDelays() {
        val time = Clock.system()
        val all = prefs.all
        val items = all.filter {
            // Only Long values under the timestamp prefix count. A stamp exactly five minutes old
            // is treated as expired.
            if (it.key.startsWith(PREFERENCES_SENT_TS) && it.value is Long) {
                PREFERENCES_SENT_LIMIT_MS - (time - it.value as Long) <= 0
            } else {
                false
            }
        }
        if (items.isEmpty()) return
        prefs.edit().run {
            items.keys.forEach(this::remove)
            apply()
        }
    }

    fun writeDeadlockSnapshot(tag: String, nativeStackTrace: String) {
        d(tag, nativeStackTrace)
        // The snapshot goes to its own LogFile, which the finally block closes even if a print
        // throws.
        val file = LogFile(getLogFileName(), true)
        try {
            file.println(tag, false)
            file.println(getLogHeader(), false)
            file.println()
            file.printThreadsTrace()
            file.println()
            file.println(nativeStackTrace, false)
        } finally {
            file.close()
        }
    }

    /** [waitForTimeout] with the process passed first, as callers outside write it. */
    @JvmName("waitForProcess")
    fun waitForTimeout(process: Process, timeoutMs: Long): Boolean = process.waitForTimeout(timeoutMs)

    /** A warning for [e] under T's class name. */
    inline fun <reified T> warnThrowable(e: Throwable) = w(T::class.java.name, e)

    /**
     * exitValue throws IllegalThreadStateException while the process runs, so each failed poll
     * sleeps min(remaining ms + 1, 100) ms. A 250 ms timeout polls about every 100 ms. It returns
     * true once the process has exited and false after the timeout. With timeout 0 there is one
     * check and no sleep.
     */
    fun Process.waitForTimeout(timeoutMs: Long): Boolean {
        val startNanos = System.nanoTime()
        var remainingNanos = TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        while (true) {
            try {
                this.exitValue()
                return true
            } catch (e: IllegalThreadStateException) {
                if (remainingNanos > 0) Thread.sleep(min(TimeUnit.NANOSECONDS.toMillis(remainingNanos) + 1, 100))
            }
            remainingNanos = TimeUnit.MILLISECONDS.toNanos(timeoutMs) - (System.nanoTime() - startNanos)
            if (remainingNanos <= 0L) return false
        }
    }

    private class LoggingUncaughtExceptionHandler(val defaultHandler: Thread.UncaughtExceptionHandler? = null): Thread.UncaughtExceptionHandler {

        /**
         * Volatile so that a second uncaught exception on any thread returns at once instead of
         * re-entering crash handling.
         */
        @Volatile var crashing = false

        override fun uncaughtException(thread: Thread, ex: Throwable) {
            try {
                if (crashing) return
                crashing = true

                AndroidLog.e(tagApp, "uncaughtException", ex)
                fatal(ex)

                // All four loggers' files are closed before the crash file is written.
                closeLogFile()
                SipLog.closeLogFile()
                VkSdkLog.closeLogFile()
                BriefLog.closeLogFile()
                LogCatLogger.dumpSysLog()

                val file = LogFile(getLogFileName(), true)
                try {
                    file.println(getLogHeader(), false)
                    file.printStackTrace(ex)
                    file.println()
                    file.printThreadsTrace()
                } finally {
                    file.close()
                }

            } catch (ex2: Exception) {
                ex2.printStackTrace()
            }

            if (this.defaultHandler != null) {
                this.defaultHandler.uncaughtException(thread, ex)
            }

            // The process is killed whatever the default handler did.
            android.os.Process.killProcess(android.os.Process.myPid());
            exitProcess(1)
        }
    }

}
