/*
 * Declares a bare exception type with no message, cause or fields.
 */
package com.pelmebex.sip.impl

internal class DebugBreakException : Exception()
