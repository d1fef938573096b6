/*
 * Bridges the video library's Log interface onto the app's singleton logger. Each of the six level
 * methods passes its tag, message and throwable straight to a matching singleton call, and log
 * file lookup is delegated the same way.
 */
package com.pelmebex.talker

import java.io.File
import ellevio.video.Log

internal class TrueconfLogAdapter : Log {

    override fun v(tag: String, msg: String?, trace: Throwable?) {
        ellevio.singletons.Log.vP(tag, msg, trace)
    }

    override fun d(tag: String, msg: String?, trace: Throwable?) {
        ellevio.singletons.Log.p(tag, msg, trace)
    }

    override fun i(tag: String, msg: String?, trace: Throwable?) {
        ellevio.singletons.Log.iP(tag, msg, trace)
    }

    override fun w(tag: String, msg: String?, trace: Throwable?) {
        ellevio.singletons.Log.wP(tag, msg, trace)
    }

    override fun e(tag: String, msg: String?, trace: Throwable?) {
        ellevio.singletons.Log.eP(tag, msg, trace)
    }

    override fun wtf(tag: String, msg: String?, trace: Throwable?) {
        ellevio.singletons.Log.wtfP(tag, msg, trace)
    }

    override fun getLogFileName(filename: String): File {
        return ellevio.singletons.Log.getLogFile(filename)
    }

    /**
     * Always returns false, so callers of this adapter never see a beta build.
     */
    override fun isBeta() = false
}
