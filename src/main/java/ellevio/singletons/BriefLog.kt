/*
 * Logger singleton that writes to its own "_brief" file through BaseLogger. Each entry is dropped
 * until App is initialized, and otherwise is also handed to Log.logCopy before being written here.
 */
package ellevio.singletons

import com.pelmebex.talker.App
import ellevio.log.BaseLogger

object BriefLog : BaseLogger() {

    override val tagApp = "BriefLogger"

    override fun onOpenFile(header: String) {
        printToFile(Clock.local(), 4, tagApp, header, false)
    }

    override fun onCloseFile(footer: String) {
        printToFile(Clock.local(), 4, tagApp, footer, false)
    }

    override fun log(priority: Int, tag: String, msg: String, hasPD: Boolean, trace: Throwable?) {
        if (!App.isInitialized()) return
        Log.logCopy(priority, tag, msg, hasPD, trace)
        super.log(priority, tag, msg, hasPD, trace)
    }

    /**
     * Writes only through BaseLogger, so unlike log it neither checks App nor forwards to Log.
     */
    fun logCopy(priority: Int, tag: String, msg: String, hasPD: Boolean, trace: Throwable?) {
        super.log(priority, tag, msg, hasPD, trace)
    }

    override val FN_TYPE_SUFFIX = "_brief"
}
