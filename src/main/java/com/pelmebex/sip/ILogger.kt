/*
 * Receives trace lines with a level and a nullable tag and text; levels run from DISABLED (0) to
 * VERBOSE (6), and DETAILED and MESSAGES share 4.
 */
package com.pelmebex.sip

interface ILogger {
    fun onTrace(level: Int, tag: String?, trace: String?)

    companion object {
        const val VERBOSE: Int = 6
        const val DEBUG: Int = 5
        const val DETAILED: Int = 4
        const val MESSAGES: Int = 4
        const val INFO: Int = 3
        const val WARNING: Int = 2
        const val ERROR: Int = 1
        const val DISABLED: Int = 0
    }
}
