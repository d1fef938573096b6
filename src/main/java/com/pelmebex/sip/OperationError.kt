/*
 * An exception that carries an integer errorCode. The three constructors without an Int set
 * errorCode to -1.
 */
package com.pelmebex.sip

import com.pelmebex.sip.impl.MangoSIPLibrary

class OperationError : Exception {
    val errorCode: Int

    constructor() {
        errorCode = -1
    }

    constructor(message: String) : super(message) {
        errorCode = -1
    }

    constructor(message: String, cause: Throwable) : super(message, cause) {
        errorCode = -1
    }

    /**
     * The message comes from the library's error text, so OperationError(5) has errorCode 5 and
     * the message MangoSIPLibrary.getErrorText(5).
     */
    constructor(error: Int) : super(getErrorDescription(error)) {
        errorCode = error
    }

    companion object {
        private fun getErrorDescription(error: Int): String {
            return MangoSIPLibrary.getErrorText(error)
        }
    }
}
