/*
 * Logger for the "_vks" files that records only after App is initialized and also copies warning,
 * error and assert entries to BriefLog.
 */
package ellevio.log

import com.pelmebex.talker.App
import ellevio.singletons.BriefLog

object VkSdkLog : BaseLogger() {

    override val FN_TYPE_SUFFIX = "_vks"
    override val tagApp: String
        get() = "VksLogger"

    override fun onOpenFile(header: String) {

    }

    override fun onCloseFile(footer: String) {

    }

    override fun log(priority: Int, tag: String, msg: String, hasPD: Boolean, trace: Throwable?) {
        // Messages that arrive before App is initialized are dropped, not buffered.
        if (App.isInitialized()) {
            if (priority == android.util.Log.WARN || priority == android.util.Log.ERROR || priority == android.util.Log.ASSERT) {
                BriefLog.logCopy(priority, tag, msg, hasPD, trace)
            }
            super.log(priority, tag, msg, hasPD, trace)
        }
    }
}
