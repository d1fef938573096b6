/*
 * Creates Library instances and passes error-text and stack-trace queries through to MangoSIP.
 */
package com.pelmebex.sip.impl

import com.pelmebex.sip.ILibrary

object MangoSIPLibrary {
	fun createLibrary(): ILibrary = Library()
	fun printStackTraces(): String = MangoSIP.PrintStackTraces()
	fun getErrorText(error: Int): String = MangoSIP.GetErrorText(error)
}
