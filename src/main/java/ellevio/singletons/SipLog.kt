/*
 * A BaseLogger with tag SipLogger and file suffix _sip. It drops messages until App is
 * initialized.
 */
package ellevio.singletons

import android.util.Log as AndroidLog

import com.pelmebex.talker.App

import ellevio.log.BaseLogger

object SipLog: BaseLogger() {
  override val tagApp: String
    get() = "SipLogger"

  override val FN_TYPE_SUFFIX: String
    get() = "_sip"

  override fun log(priority: Int, tag: String, msg: String, hasPD: Boolean, trace: Throwable?) {
    if (!App.isInitialized()) {
      return
    }

    // WARN, ERROR and ASSERT entries are also copied to BriefLog before BaseLogger's normal
    // handling.
    if (priority == AndroidLog.WARN || priority == AndroidLog.ERROR || priority == AndroidLog.ASSERT) {
      BriefLog.logCopy(priority, tag, msg, hasPD, trace)
    }

    super.log(priority, tag, msg, hasPD, trace)
  }

  /**
   * The header, and the footer below, are written as INFO lines under tagApp, stamped with
   * Clock.local().
   */
  override fun onOpenFile(header: String) {
    printToFile(Clock.local(), AndroidLog.INFO, tagApp, header, false)
  }

  override fun onCloseFile(footer: String) {
    printToFile(Clock.local(), AndroidLog.INFO, tagApp, footer, false)
  }
}
