/*
 * Formats log calls and forwards them to CallManager.logger, and drops them when no logger is set.
 * Levels run from 1 for e to 6 for v, with d and x both at 5.
 */
package com.pelmebex.sip.impl

internal object Log {
    fun log(level: Int, tag: String, msg: String, error: Throwable?) {
        // With an error, a message "failed" and an exception message "timeout" become "failed:
        // timeout".
        val m = if (error != null) {
            "$msg: ${error.message}"
        } else msg

        CallManager.logger?.onTrace(level, tag, m)
    }

    fun v(tag: String, msg: String?, error: Throwable? = null) {
        log(6, tag, msg ?: "", error)
    }

    fun d(tag: String, msg: String?, error: Throwable? = null) {
        log(5, tag, msg ?: "", error)
    }

    fun x(tag: String, msg: String?, error: Throwable? = null) {
        log(5, tag, msg ?: "", error)
    }

    fun i(tag: String, msg: String?, error: Throwable? = null) {
        log(3, tag, msg ?: "", error)
    }

    fun w(tag: String, msg: String?, error: Throwable? = null) {
        log(2, tag, msg ?: "", error)
    }

    fun e(tag: String, msg: String?, error: Throwable? = null) {
        log(1, tag, msg ?: "", error)
    }
}
